/*
 * Represents the connecting side of a UCX network link and runs in blocking mode only. The
 * constructor parses the remote address into host and port and allocates a native endpoint handle.
 * connect() connects that handle and hands it to a new peer endpoint, which performs the
 * handshake, and only then marks this object connected. From then on the peer owns the handle, so
 * connect, configureBlocking and close on this object all refuse to run. Non-blocking requests are
 * rejected and the ready-event getter returns null.
 */
package com.prilavia.emx.ucx;

import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EEmxInvalidStateException;
import com.prilavia.emx.EEmxNwLnkInetAddrFormatException;
import com.prilavia.emx.EEmxNwLnkOpFailedException;
import com.prilavia.emx.EmxNwLnkInetAddr;
import com.prilavia.emx.EmxNwLnkOpWaitCond;
import com.prilavia.emx.IEmxNwConnectReadyEvent;
import com.prilavia.emx.IEmxNwLnkClientEndpoint;
import com.prilavia.emx.IEmxNwLnkPeerEndpoint;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlAddressDescriptor;

public final class EmxUcxNwLnkClientEndpoint extends EmxUcxObject implements IEmxNwLnkClientEndpoint {
    /**
     * Remote host and port taken from the descriptor; they are used only by the connect call and
     * in trace messages.
     */
    private final String remoteIfAddr;
    private final short remotePort;
    /**
     * Native endpoint handle, allocated once in the constructor; the same value is later passed to
     * the peer endpoint, which then destroys it on its own close.
     */
    private final long ep;
    /**
     * Becomes true only after the peer endpoint has been built around the handle.
     */
    private boolean connected = false;
    private boolean closed = false;

    private EmxUcxNwLnkClientEndpoint(UtlAddressDescriptor addrDescr) throws EEmxException {
        EmxNwLnkInetAddr addr;
        try {
            addr = EmxNwLnkInetAddr.parse(addrDescr.address);
        } catch (IllegalArgumentException e) {
            throw new EEmxNwLnkInetAddrFormatException(addrDescr.address);
        }
        this.remoteIfAddr = addr.host;
        // The narrowing cast keeps the low 16 bits, so a port above 32767 is held as a negative
        // short; for example 50000 becomes -15536.
        this.remotePort = (short) addr.port;
        this.ep = EmxUcx.createEndpoint();
    }

    public static IEmxNwLnkClientEndpoint create(UtlAddressDescriptor addrDescr) throws EEmxException {
        return new EmxUcxNwLnkClientEndpoint(addrDescr);
    }

    /**
     * No local interface is given and the local port is 0. A RuntimeException from connect or from
     * the peer constructor is rethrown unchanged, while any checked exception is wrapped in
     * EEmxNwLnkOpFailedException.
     */
    private final IEmxNwLnkPeerEndpoint connectInternal() throws EEmxNwLnkOpFailedException {
        if (tracer.fine) {
            tracer.log("Connecting UCX network link client endpoint to " + remoteIfAddr + ":" + remotePort + "...", Level.FINE);
        }
        try {
            EmxUcx.connect(this.ep, null/*local if addr*/, (short) 0/*local port*/, remoteIfAddr, remotePort);
            // Connected only once the peer holds the handle, so a failed handshake leaves this
            // endpoint closable and its handle destroyed by close().
            IEmxNwLnkPeerEndpoint pep = new EmxUcxNwLnkPeerEndpoint(this.ep, false);
            this.connected = true;
            if (tracer.fine) {
                tracer.log("Connect successfully completed.", Level.FINE);
            }
            return pep;
        } catch (Exception e) {
            if (tracer.fine) {
                tracer.log("Connect failed [" + e.toString() + "]", Level.FINE);
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new EEmxNwLnkOpFailedException(e);
        }
    }

    /**
     * Reached only from close() while not connected, so the handle has not yet been passed to a
     * peer.
     */
    private final void closeInternal() {
        EmxUcx.destroyEndpoint(this.ep);
    }

    /**
     * The closed and connected checks come first, so even configureBlocking(true) fails in those
     * states; in any other state true is a no-op and false is rejected.
     */
    @Override
    public final void configureBlocking(boolean blocking) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        if (this.closed) {
            throw new EEmxInvalidStateException("configureBlocking", "closed");
        } else if (this.connected) {
            throw new EEmxInvalidStateException("configureBlocking", "connected");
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
     * Checks run in a fixed order: closed, then a non-null waitCond, then already connected. A
     * second connect therefore fails with the connected state instead of opening another link.
     */
    @Override
    public final IEmxNwLnkPeerEndpoint connect(EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        if (this.closed) {
            throw new EEmxInvalidStateException("connect", "closed");
        } else if (waitCond != null) {
            throw new UnsupportedOperationException("non-blocking IO is not supported");
        } else if (this.connected) {
            throw new EEmxInvalidStateException("connect", "connected");
        } else {
            return connectInternal();
        }
    }

    @Override
    public final IEmxNwLnkPeerEndpoint connect() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        return connect(null/*waitCond*/);
    }

    /**
     * Returns null because only blocking connects exist and nothing ever signals readiness.
     */
    @Override
    public final IEmxNwConnectReadyEvent getConnectReadyEvent() {
        return null;
    }

    /**
     * Repeated calls return quietly. A failure from the native destroy is logged at WARNING and
     * swallowed, and the finally block still marks the endpoint closed, so the destroy is never
     * retried.
     */
    @Override
    public final void close() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        if (this.closed) {
            return;
        } else if (this.connected) {
            throw new EEmxInvalidStateException("close", "connected");
        } else if (tracer.fine) {
            tracer.log("Closing UCX network link client endpoint...", Level.FINE);
        }
        try {
            closeInternal();
        } catch (Exception e) {
            tracer.log("Failure in closing UCX network link client endpoint [" + e.toString() + "].", Level.WARNING);
        } finally {
            this.closed = true;
        }
    }
}
