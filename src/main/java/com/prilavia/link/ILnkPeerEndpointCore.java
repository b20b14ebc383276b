package com.prilavia.link;

import com.prilavia.pkt.PktPacket;

/**
 * The core peer endpoint that a link provider hands to {@link LnkPeerEndpoint#create}.
 * The project declares it only; link providers implement it.
 */
public interface ILnkPeerEndpointCore {
    /**
     * Sets the handler that receives the core's events.
     *
     * @param handler The handler.
     */
    void setEventHandler(ILnkEventHandlerCore handler);

    /**
     * Returns the name the provider gave the endpoint.
     */
    String getName();

    /**
     * Returns the endpoint's own LTP, that of its end user.
     */
    short getLtp();

    /**
     * Returns the LTP of the peer, the default destination of sent packets.
     */
    short getPeerLtp();

    /**
     * Joins a user other than the end user.
     *
     * @param ltp The user's LTP.
     */
    void join(short ltp);

    /**
     * Makes a user other than the end user leave.
     *
     * @param ltp The user's LTP.
     */
    void leave(short ltp);

    /**
     * Enqueues a packet to be sent.
     *
     * @param packet The packet.
     * @param flushContext The context of a flush done as part of the enque; null for a
     *                     synchronous blocking one.
     * @param flags The enque flags; 8 suppresses the automatic flush.
     *
     * @return True if the enque flushed.
     *
     * @throws ELnkOpFailedException If the enque failed.
     */
    boolean enque(PktPacket packet, ILnkPeerEndpoint.FlushContext flushContext, int flags) throws ELnkOpFailedException;

    /**
     * Flushes the enqueued packets. An asynchronous flush that has not completed
     * leaves its context in progress and later raises the flush completion event
     * with that context.
     *
     * @param flushContext The flush context; null for a synchronous blocking flush.
     *
     * @throws ELnkOpFailedException If the flush failed.
     */
    void flush(ILnkPeerEndpoint.FlushContext flushContext) throws ELnkOpFailedException;

    /**
     * Closes the endpoint; the closure event follows.
     *
     * @throws ELnkOpFailedException If the close failed.
     */
    void close() throws ELnkOpFailedException;

    /**
     * Returns the size of what is enqueued and not yet sent.
     */
    int getEnqueuedSize();

    /**
     * Returns true if this is a group endpoint.
     */
    boolean isGroupEndpoint();

    /**
     * Returns true if this is a root endpoint.
     */
    boolean isRootEndpoint();

    /**
     * Returns the root endpoint this endpoint was derived from.
     */
    ILnkRootEndpoint getRootEndpoint();
}
