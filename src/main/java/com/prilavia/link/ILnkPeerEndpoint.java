package com.prilavia.link;

import com.prilavia.pkt.PktPacket;

import java.util.Date;

/**
 * A link peer endpoint as its users see it. Users join at their LTPs (-1 stands
 * for the endpoint's own LTP, the end user), send packets through it and receive
 * its events through their handlers.
 */
public interface ILnkPeerEndpoint {
    /**
     * The states of an endpoint.
     */
    enum State { CONNECTED, CLOSING, CLOSED, FAILED }

    /**
     * Says how a flush is done. A null context stands for a synchronous blocking flush.
     */
    class FlushContext {
        /**
         * The flush modes.
         */
        public enum FlushMode { SYNC_BLOCKING, SYNC_NON_BLOCKING, ASYNCHRONOUS }

        /**
         * The mode of the flush.
         */
        public final FlushMode flushMode;

        /**
         * Creates a flush context of the specified mode.
         *
         * @param flushMode The flush mode.
         */
        public FlushContext(FlushMode flushMode) {
            this.flushMode = flushMode;
        }
    }

    /**
     * The context of an asynchronous flush. The flush completion event delivers it
     * to the user once the flush is done.
     */
    class AsynchronousFlushContext extends FlushContext {
        /**
         * True while the flush is pending completion.
         */
        public boolean inProgress;

        /**
         * True if the flush completed within the call that started it.
         */
        public boolean syncComplete;

        /**
         * The failure of the flush, null when it succeeded or is pending.
         */
        public Exception status;

        /**
         * Creates an asynchronous flush context.
         */
        public AsynchronousFlushContext() {
            super(FlushMode.ASYNCHRONOUS);
        }
    }

    /**
     * The end user's chain of event handlers. The handler at the head of the chain
     * receives the end user's events.
     */
    interface EventHandlerChain {
        /**
         * Wraps a handler in a chain handler object, to be pushed.
         *
         * @param eventHandler The handler to be wrapped.
         *
         * @return The chain handler object.
         *
         * @throws ELnkNotJoinedException If the end user has not joined.
         */
        Object get(ILnkEventHandler eventHandler) throws ELnkNotJoinedException;

        /**
         * Pushes a chain handler object to the head of the chain.
         *
         * @param handler The object returned by {@link #get}.
         *
         * @throws ELnkNotJoinedException If the end user has not joined.
         */
        void push(Object handler) throws ELnkNotJoinedException;

        /**
         * Returns the handler that follows a chain handler object in the chain.
         *
         * @param object The object returned by {@link #get}.
         *
         * @return The following handler, or null at the end of the chain.
         *
         * @throws ELnkNotJoinedException If the end user has not joined.
         */
        ILnkEventHandler next(Object object) throws ELnkNotJoinedException;

        /**
         * Pops a chain handler object from the chain.
         *
         * @param handler The object returned by {@link #get}.
         *
         * @throws ELnkNotJoinedException If the end user has not joined.
         */
        void pop(Object handler) throws ELnkNotJoinedException;

        /**
         * Returns the number of event handlers in the chain.
         */
        int count();
    }

    /**
     * Attaches an object to the link.
     *
     * @param object The object.
     */
    void setAttachment(Object object);

    /**
     * Returns the object attached to the link.
     */
    Object getAttachment();

    /**
     * Returns the configured name if one was set, or else the name the provider gave.
     */
    String getName();

    /**
     * Returns the name the provider gave the link. Consumers should never call it.
     */
    String getNameInternal();

    /**
     * Returns the link's type.
     */
    String getType();

    /**
     * Returns the endpoint's own LTP, that of its end user.
     */
    short getLtp();

    /**
     * Returns when the endpoint was created.
     */
    Date getWhenCreated();

    /**
     * Returns the endpoint's state.
     */
    State getState();

    /**
     * Returns the next sequence number of the link, starting from 1.
     */
    long getNextSequenceNum();

    /**
     * Returns the end user's event handler chain.
     */
    EventHandlerChain getHandlerChain();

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

    /**
     * Returns whether read is operational on the root endpoint.
     */
    boolean isReadOperational();

    /**
     * Returns the container the link is in, null when none.
     */
    LnkContainer getContainer();

    /**
     * Moves the link to another container; null takes it out of its container.
     *
     * @param container The new container.
     *
     * @throws ELnkInvalidStateException If the link is neither connected nor failed.
     * @throws ELnkPrivateException If the link is private.
     * @throws ELnkReadOperationalException If the link's read is operational.
     * @throws ELnkNotCompatibleException If the new container holds links of another
     *         type; the link then stays in its old container.
     */
    void setContainer(LnkContainer container) throws ELnkInvalidStateException, ELnkPrivateException, ELnkReadOperationalException, ELnkNotCompatibleException;

    /**
     * Returns the size enqueued and not yet sent.
     *
     * @throws ELnkInvalidStateException If the link is neither connected nor failed.
     */
    int getEnqueuedSize() throws ELnkInvalidStateException;

    /**
     * Returns true if the user of the LTP has joined.
     *
     * @param ltp The user's LTP, -1 for the end user.
     */
    boolean isJoined(short ltp);

    /**
     * Joins a user at its LTP. Nothing happens once the link has failed.
     *
     * @param ltp The user's LTP, -1 for the end user.
     * @param handler The handler that receives the user's events.
     *
     * @throws ELnkInvalidStateException If the link is closing or closed.
     * @throws ELnkAlreadyJoinedException If the user has already joined.
     * @throws ELnkMaxUsersReachedException If the link holds its maximum number of users.
     */
    void join(short ltp, ILnkEventHandler handler) throws ELnkInvalidStateException, ELnkAlreadyJoinedException, ELnkMaxUsersReachedException;

    /**
     * Makes the user of the LTP leave; the link then closes if it was the last user.
     *
     * @param ltp The user's LTP, -1 for the end user.
     * @param flags 1 lets a user with a pending asynchronous flush leave; 2 suppresses the close.
     *
     * @throws ELnkInvalidStateException If the link is closing or closed.
     * @throws ELnkFlushInProgressException If the user's asynchronous flush is pending and flag 1 is not set.
     * @throws ELnkNotJoinedException If the user has not joined.
     * @throws ELnkOpFailedException If the core endpoint failed.
     */
    void leave(short ltp, int flags) throws ELnkInvalidStateException, ELnkFlushInProgressException, ELnkNotJoinedException, ELnkOpFailedException;

    /**
     * Enqueues a packet on behalf of a user. Unset source and destination ports are
     * set to the endpoint's LTP and the peer's LTP.
     *
     * @param ltp The user's LTP, -1 for the end user.
     * @param packet The packet.
     * @param flushContext The context of a flush done as part of the enque; null for a
     *                     synchronous blocking one.
     * @param flags 8 suppresses the flush; 0x10 forces one.
     *
     * @return True if the packet was flushed, or waits for a pending asynchronous flush.
     *
     * @throws ELnkInvalidStateException If the link is closing or closed.
     * @throws ELnkNotOwnerException If the user does not own the packet.
     * @throws ELnkNotJoinedException If the user has not joined.
     * @throws ELnkFlushInProgressException If a flush is pending that this one cannot wait for.
     * @throws ELnkOpFailedException If the core endpoint failed.
     */
    boolean enque(short ltp, PktPacket packet, FlushContext flushContext, int flags) throws ELnkInvalidStateException, ELnkNotOwnerException, ELnkNotJoinedException, ELnkFlushInProgressException, ELnkOpFailedException;

    /**
     * Flushes the enqueued packets on behalf of a user.
     *
     * @param ltp The user's LTP, -1 for the end user.
     * @param flushContext The flush context; null for a synchronous blocking flush.
     *
     * @throws ELnkInvalidStateException If the link is closing or closed.
     * @throws ELnkNotOwnerException If the user does not own the flush.
     * @throws ELnkNotJoinedException If the user has not joined.
     * @throws ELnkFlushInProgressException If a flush is pending that this one cannot wait for.
     * @throws ELnkOpFailedException If the core endpoint failed.
     */
    void flush(short ltp, FlushContext flushContext) throws ELnkInvalidStateException, ELnkNotOwnerException, ELnkNotJoinedException, ELnkFlushInProgressException, ELnkOpFailedException;

    /**
     * Force fails the link so that later enques and flushes are ignored.
     *
     * @param e The cause.
     *
     * @throws ELnkInvalidStateException If read is not operational, or the link is closing or closed.
     * @throws ELnkOpFailedException If the core endpoint failed.
     */
    void fail(Exception e) throws ELnkInvalidStateException, ELnkOpFailedException;

    /**
     * Makes the user of the LTP leave, then closes the link if no user is left.
     *
     * @param ltp The user's LTP, -1 for the end user.
     *
     * @throws ELnkOpFailedException If the core endpoint failed.
     */
    void close(short ltp) throws ELnkOpFailedException;
}
