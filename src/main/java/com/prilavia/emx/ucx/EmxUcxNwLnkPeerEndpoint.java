/*
 * Wraps a native UCX endpoint handle that a client connect or a server accept produced, and moves
 * data over it in blocking mode. The constructor runs the handshake: the accepting side reads one
 * message through a temporary receiver, and the connecting side writes one buffer. After that,
 * data is read only through a caller-supplied data receiver, and writes send a single
 * native-addressed buffer. The buffer-based reads and the vectored write check their arguments and
 * then throw UnsupportedOperationException. close() destroys the handle and is the only place it
 * is released.
 */
package com.prilavia.emx.ucx;

import com.prilavia.emx.EEmxInvalidStateException;
import com.prilavia.emx.EEmxNwLnkClosedGracefullyException;
import com.prilavia.emx.EEmxNwLnkOpFailedException;
import com.prilavia.emx.EmxNwLnkOpWaitCond;
import com.prilavia.emx.IEmxNwLnkPeerEndpoint;
import com.prilavia.emx.IEmxNwReadReadyEvent;
import com.prilavia.emx.IEmxNwWriteReadyEvent;
import com.prilavia.io.IOBuffer;
import com.prilavia.trace.Tracer.Level;

public final class EmxUcxNwLnkPeerEndpoint extends EmxUcxObject implements IEmxNwLnkPeerEndpoint {
    /**
     * Handle received from the creating endpoint; this object owns it and frees it in close().
     */
    private final long ep;
    private boolean closed = false;
    /**
     * Upper bound on the buffer count in a vectored write, checked before any null or length
     * checks.
     */
    private final static int MAX_BUFFERS_IN_VECTORED_WRITES = 16;

    /**
     * Both branches block until the handshake message has been read or written. Failures propagate
     * as Exception, so the creating endpoint decides how to wrap them and whether to destroy the
     * handle.
     */
    EmxUcxNwLnkPeerEndpoint(long ep, boolean accepted) throws Exception {
        this.ep = ep;
        if (accepted) {
            // accepted endpoints consume the handshake sent by the connecting side
            readInternal(new IDataReceiver() {
                public final void onData(long addr, int offset, int length) {
                    if (tracer.debug) {
                        tracer.log("Received " + length + " bytes in handshake", Level.DEBUG);
                    }
                }
            });
        } else {
            // The temporary buffer is disposed in finally, so it is released even when the
            // handshake write throws.
            IOBuffer buf = IOBuffer.create(0);
            try {
                long sent = writeInternal(buf, 0, buf.getCapacity());
                if (tracer.debug) {
                    tracer.log("Sent " + sent + " bytes in handshake", Level.DEBUG);
                }
            } finally {
                buf.dispose();
            }
        }
    }

    /**
     * The receiver is registered for this handle only for the duration of the blocking recv call.
     * Every exception, runtime ones included, is wrapped in EEmxNwLnkOpFailedException.
     */
    private final void readInternal(IDataReceiver receiver) throws EEmxNwLnkOpFailedException {
        EmxUcx.registerDataReceiver(this.ep, receiver);
        try {
            if (tracer.debug) {
                tracer.log("Reading...", Level.DEBUG);
            }
            EmxUcx.recv(this.ep);
        } catch (Exception e) {
            if (tracer.fine) {
                tracer.log("Read failed [" + e.toString() + "]", Level.FINE);
            }
            throw new EEmxNwLnkOpFailedException(e);
        } finally {
            // Deregistering in finally means a failed recv never leaves a stale receiver attached
            // to the handle.
            EmxUcx.deregisterDataReceiver(this.ep);
        }
    }

    /**
     * Returns 0 without calling send when length is zero or negative. Otherwise it reports the
     * full requested length once send returns without throwing, and wraps any exception.
     */
    private final long writeInternal(IOBuffer buf, int offset, int length) throws EEmxNwLnkOpFailedException {
        if (length <= 0) {
            return 0;
        }
        try {
            if (tracer.debug) {
                tracer.log("Writing " + length + " bytes...", Level.DEBUG);
            }
            // Passes the buffer's native address together with the offset, so the buffer must be
            // backed by native memory; see usingNativeIO.
            EmxUcx.send(this.ep, buf.getNativeAddress(), offset, length);
            return length;
        } catch (Exception e) {
            if (tracer.fine) {
                tracer.log("Write failed [" + e.toString() + "]", Level.FINE);
            }
            throw new EEmxNwLnkOpFailedException(e);
        }
    }

    private final void closeInternal() {
        EmxUcx.destroyEndpoint(this.ep);
    }

    @Override
    public final boolean usingNativeIO() {
        return true;
    }

    @Override
    public final void configureBlocking(boolean blocking) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        if (this.closed) {
            throw new EEmxInvalidStateException("configureBlocking", "closed");
        } else if (! blocking) {
            throw new UnsupportedOperationException("non-blocking IO is not supported");
        }
    }

    @Override
    public final boolean isBlocking() throws EEmxInvalidStateException {
        if (this.closed) {
            throw new EEmxInvalidStateException("isBlocking", "closed");
        }
        return true;
    }

    /**
     * The receiver-based read is the only read path that does anything; the buffer-based overloads
     * throw.
     */
    @Override
    public final boolean supportReadUsingDataReceiver() {
        return true;
    }

    @Override
    public final boolean performsDatagramTransfer() {
        return true;
    }

    /**
     * The closed check comes first, so a closed endpoint reports its state before the
     * unsupported-operation error.
     */
    @Override
    public final int read(IOBuffer buf, int offset, int length, EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException {
        if (this.closed) {
            throw new EEmxInvalidStateException("read", "closed");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public final int read(IOBuffer buf, int offset, int length) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException {
        return read(buf, offset, length, null/*waitCond*/);
    }

    /**
     * Length is the buffer's length minus offset; for example, length 100 and offset 30 give 70.
     * The call then reaches the overload above, which throws.
     */
    @Override
    public final int read(IOBuffer buf, int offset, EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException {
        if (this.closed) {
            throw new EEmxInvalidStateException("read", "closed");
        }
        return read(buf, offset, buf.getLength() - offset, waitCond);
    }

    @Override
    public final int read(IOBuffer buf, int offset) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException {
        return read(buf, offset, buf.getLength() - offset, null/*waitCond*/);
    }

    /**
     * A null receiver is rejected only after the closed check; a valid one is passed straight to
     * readInternal.
     */
    @Override
    public final void read(IDataReceiver receiver) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException {
        if (this.closed) {
            throw new EEmxInvalidStateException("read", "closed");
        } else if (receiver == null) {
            throw new IllegalArgumentException("receiver cannot be null");
        }
        readInternal(receiver);
    }

    @Override
    public final IEmxNwReadReadyEvent getReadReadyEvent() {
        return null;
    }

    /**
     * Only a null waitCond is accepted, and the result is whatever writeInternal reports,
     * including 0 for a non-positive length.
     */
    @Override
    public final long write(IOBuffer buf, int offset, int length, EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        if (this.closed) {
            throw new EEmxInvalidStateException("write", "closed");
        } else if (waitCond != null) {
            throw new UnsupportedOperationException("non-blocking IO is not supported");
        }
        return writeInternal(buf, offset, length);
    }

    @Override
    public final long write(IOBuffer buf, int offset, int length) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        return write(buf, offset, length, null/*waitCond*/);
    }

    /**
     * The checks run in order: closed, count above 16, then each array null or shorter than the
     * count. A null array with a count of 20 therefore reports the count error. Every input that
     * passes still ends in UnsupportedOperationException.
     */
    @Override
    public final long write(IOBuffer[] bufs, int[] offsets, int[] lengths, int numBufsToWrite, EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        if (this.closed) {
            throw new EEmxInvalidStateException("write", "closed");
        } else if (numBufsToWrite > MAX_BUFFERS_IN_VECTORED_WRITES) {
            throw new IllegalArgumentException("number of buffers cannot exceed " + MAX_BUFFERS_IN_VECTORED_WRITES);
        } else if (bufs == null) {
            throw new IllegalArgumentException("buffers cannot be null");
        } else if (bufs.length < numBufsToWrite) {
            throw new IllegalArgumentException("buffers length is less than count");
        } else if (offsets == null) {
            throw new IllegalArgumentException("offsets cannot be null");
        } else if (offsets.length < numBufsToWrite) {
            throw new IllegalArgumentException("offsets length is less than count");
        } else if (lengths == null) {
            throw new IllegalArgumentException("lens cannot be null");
        } else if (lengths.length < numBufsToWrite) {
            throw new IllegalArgumentException("lens length is less than count");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public final long write(IOBuffer[] bufs, int[] offsets, int[] lengths, int numBufsToWrite) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        return write(bufs, offsets, lengths, numBufsToWrite, null/*waitCond*/);
    }

    @Override
    public final IEmxNwWriteReadyEvent getWriteReadyEvent() {
        return null;
    }

    /**
     * Repeated calls return quietly. A destroy failure is logged at WARNING and swallowed, and the
     * finally block marks the endpoint closed regardless.
     */
    @Override
    public void close() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        if (this.closed) {
            return;
        } else if (tracer.fine) {
            tracer.log("Closing UCX network link peer endpoint...", Level.FINE);
        }
        try {
            closeInternal();
        } catch (Exception e) {
            tracer.log("Failure in closing UCX network link peer endpoint [" + e.toString() + "].", Level.WARNING);
        } finally {
            this.closed = true;
        }
    }
}
