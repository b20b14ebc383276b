/*
 * Listens on a local address for UCX network link connections and turns each accepted one into a
 * peer endpoint, in blocking mode only. The constructor parses the address, creates a native
 * server handle and starts listening; if listening fails, it destroys the handle before throwing.
 * accept() allocates a fresh endpoint handle, waits for a connection on it, and then builds a peer
 * endpoint that reads the client's handshake. Any failure after the handle is allocated destroys
 * it, so only a fully constructed peer ever owns it. close() releases only the server handle.
 */
package com.prilavia.emx.ucx;

import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EEmxInvalidStateException;
import com.prilavia.emx.EEmxNwLnkInetAddrFormatException;
import com.prilavia.emx.EEmxNwLnkOpFailedException;
import com.prilavia.emx.EmxNwLnkInetAddr;
import com.prilavia.emx.EmxNwLnkOpWaitCond;
import com.prilavia.emx.IEmxNwAcceptReadyEvent;
import com.prilavia.emx.IEmxNwLnkPeerEndpoint;
import com.prilavia.emx.IEmxNwLnkServerEndpoint;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlAddressDescriptor;

public final class EmxUcxNwLnkServerEndpoint extends EmxUcxObject implements IEmxNwLnkServerEndpoint {
    private final String localIfAddr;
    private final short localPort;
    /**
     * Native server handle; it is listening from the end of the constructor until close().
     */
    private final long sep;
    private boolean closed = false;

    private EmxUcxNwLnkServerEndpoint(UtlAddressDescriptor addrDescr) throws EEmxException {
        EmxNwLnkInetAddr addr;
        try {
            addr = EmxNwLnkInetAddr.parse(addrDescr.address);
        } catch (IllegalArgumentException e) {
            throw new EEmxNwLnkInetAddrFormatException(addrDescr.address);
        }
        this.localIfAddr = addr.host;
        // The narrowing cast keeps the low 16 bits, so ports above 32767 are held as negative
        // shorts.
        this.localPort = (short) addr.port;
        this.sep = EmxUcx.createServerEndpoint();
        // Any listen failure destroys the just-created server handle and is wrapped, so a
        // half-built object never holds a live handle.
        try {
            EmxUcx.listen(this.sep, this.localIfAddr, this.localPort);
        } catch (Exception e) {
            EmxUcx.destroyServerEndpoint(this.sep);
            throw new EEmxNwLnkOpFailedException(e);
        }
    }

    public static IEmxNwLnkServerEndpoint create(UtlAddressDescriptor addrDescr) throws EEmxException {
        return new EmxUcxNwLnkServerEndpoint(addrDescr);
    }

    /**
     * Blocks until a client connects and the handshake has been read, then returns the new peer
     * that owns the handle.
     */
    private final IEmxNwLnkPeerEndpoint acceptInternal() throws EEmxNwLnkOpFailedException {
        if (tracer.fine) {
            tracer.log("Accepting through UCX network link server endpoint " + localIfAddr + ":" + localPort + "...", Level.FINE);
        }
        long ep;
        try {
            // If allocation fails there is no handle to destroy, so the error is only logged at
            // SEVERE and wrapped.
            ep = EmxUcx.createEndpoint();
        } catch (Exception e) {
            tracer.log("Failed to create an endpoint for the accept operation [" + e.toString() + "]", Level.SEVERE);
            throw new EEmxNwLnkOpFailedException(e);
        }
        try {
            EmxUcx.accept(this.sep, ep);
            if (tracer.fine) {
                tracer.log("Accept successfully completed.", Level.FINE);
            }
            // Peer construction reads the handshake, so a handshake failure lands in the catch
            // below along with accept failures.
            return new EmxUcxNwLnkPeerEndpoint(ep, true);
        } catch (Exception e) {
            // Destroying the handle here prevents a leak, because no peer took ownership of it.
            EmxUcx.destroyEndpoint(ep);
            tracer.log("Accept failed [" + e.toString() + "]", Level.WARNING);
            throw new EEmxNwLnkOpFailedException(e);
        }
    }

    /**
     * Frees only the listening handle; handles already passed to peers are not touched.
     */
    private final void closeInternal() {
        EmxUcx.destroyServerEndpoint(this.sep);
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
     * A closed endpoint is rejected first, then a non-null waitCond; otherwise the call blocks in
     * acceptInternal.
     */
    @Override
    public final IEmxNwLnkPeerEndpoint accept(EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        if (this.closed) {
            throw new EEmxInvalidStateException("network link server endpoint accept", "closed");
        } else if (waitCond != null) {
            throw new UnsupportedOperationException("non-blocking IO is not supported");
        }
        return acceptInternal();
    }

    @Override
    public final IEmxNwLnkPeerEndpoint accept() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        return accept(null/*waitCond*/);
    }

    @Override
    public final IEmxNwAcceptReadyEvent getAcceptReadyEvent() {
        return null;
    }

    /**
     * Repeated calls return quietly. A destroy failure is logged at WARNING and swallowed, and the
     * endpoint is marked closed in finally regardless.
     */
    @Override
    public final void close() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
        if (this.closed) {
            return;
        }
        tracer.log("Closing UCX network link server endpoint...", Level.FINE);
        try {
            closeInternal();
        } catch (Exception e) {
            tracer.log("Failure in closing UCX network link server endpoint [" + e.toString() + "].", Level.WARNING);
        } finally {
            this.closed = true;
        }
    }
}
