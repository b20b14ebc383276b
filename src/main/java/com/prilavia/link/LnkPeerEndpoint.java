package com.prilavia.link;

import com.prilavia.emx.IEmxDispatcher;
import com.prilavia.pkt.PktPacket;
import com.prilavia.root.RootConfig;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlList;
import com.prilavia.util.UtlListElement;
import com.prilavia.util.UtlProps;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Peer Endpoint core implementation.
 */
public final class LnkPeerEndpoint extends LnkObject implements ILnkPeerEndpoint {
    /**
     * Internally, each user is maintained using an instance of this class.
     */
    private final class User {
        final short ltp;
        final AtomicReference<ILnkEventHandler> handler;
        ILnkPeerEndpoint.AsynchronousFlushContext pendingFlushContext;

        User(short ltp, ILnkEventHandler handler) {
            this.ltp = ltp;
            this.handler = new AtomicReference<ILnkEventHandler>(handler);
            this.pendingFlushContext = null;
        }
    }

    /**
     * The event handler chain implementation.
     * <p>
     * The chain is opened with the end user's handler when the end user
     * joins and is closed (cleared) when the end user leaves. Pushing or
     * popping the head of the chain swaps the end user's active handler.
     */
    private final class EventHandlerChain implements ILnkPeerEndpoint.EventHandlerChain {
        private final class Handler extends UtlListElement {
            final ILnkEventHandler eventHandler;

            Handler(ILnkEventHandler eventHandler) {
                this.eventHandler = eventHandler;
            }
        }

        private final LnkPeerEndpoint pep;
        private final UtlList list;
        private final boolean threaded;
        private boolean flgOpen;

        /**
         * Creates an empty, closed event handler chain.
         *
         * @param pep The endpoint to which this chain belongs.
         */
        EventHandlerChain(LnkPeerEndpoint pep) {
            this.pep = pep;
            this.list = UtlList.create();
            // Under the strw threading model the chain is used without locking. Every other model
            // synchronizes on the chain.
            this.threaded = pep.getRootEndpoint().getThreadingModel() != ILnkRootEndpoint.ThreadingModel.strw;
        }

        /**
         * Wraps the specified handler in a new chain handler object.
         *
         * @param eventHandler The handler to be wrapped.
         */
        private final Handler getUnprotected(ILnkEventHandler eventHandler) throws ELnkNotJoinedException {
            if (flgOpen)
                return new Handler(eventHandler);
            else
                throw new ELnkNotJoinedException(pep.getLtp());
        }

        /**
         * Push the new handler into the event handler chain.
         *
         * @param handler The mandatory new handler to be added.
         *
         * @throws IllegalArgumentException If the new handler belongs to some chain.
         */
        private final void pushUnprotected(Handler handler) throws ELnkNotJoinedException {
            if (flgOpen) {
                if (handler.isLinked())
                    throw new IllegalArgumentException("handler already belongs to a chain");
                // The head of the list is the active handler, so pushing makes the new handler
                // current for the end user.
                list.prepend(handler);
                pep.swap(handler.eventHandler);
            } else
                throw new ELnkNotJoinedException(pep.getLtp());
        }

        /**
         * Get the next handler in the event handler chain.
         *
         * @param handler The mandatory base handler whose nexr is required.
         *
         * @return The next handler in the chain or null if end of the chain has been reached.
         *
         * @throws IllegalArgumentException If the base handler does not belong to the chain.
         */
        private final ILnkEventHandler nextUnprotected(Handler handler) throws ELnkNotJoinedException {
            if (flgOpen) {
                if (handler.head != list)
                    throw new IllegalArgumentException("handler does not belong to the chain");
                return handler.head != list ? null : ((Handler)handler.next()).eventHandler;
            } else
                throw new ELnkNotJoinedException(pep.getLtp());
        }

        /**
         * Pop the specified handler from the event handler chain.
         *
         * @param handler The mandatory base handler to be removed from the chain.
         *
         * @throws IllegalArgumentException If the handler does not belong to the chain.
         */
        private final void popUnprotected(Handler handler) throws ELnkNotJoinedException {
            if (flgOpen) {
                if (handler.head != list)
                    throw new IllegalArgumentException("handler does not belong to the chain");
                // Popping the head hands control to the next handler in the chain. Popping any
                // other element leaves the active handler unchanged.
                if (handler == list.first()) {
                    handler.unlink();
                    pep.swap(((Handler)list.first()).eventHandler);
                } else
                    handler.unlink();
            } else
                throw new ELnkNotJoinedException(pep.getLtp());
        }
        /**
         * Returns the number of event handlers in the chain.
         *
         * @return The number of event handlers in the chain.
         */
        private final int countUnprotected() {
            return list.count();
        }

        /**
         * Open the handler chain and add the supplied initial handler to it.
         *
         * @param eventHandler The initial handler to add.
         */
        final void open(ILnkEventHandler eventHandler) {
            // The flag is set first because getUnprotected throws 'not joined' on a closed chain.
            // That is why the catch below is treated as impossible.
            this.flgOpen = true;
            try {
                list.append(getUnprotected(eventHandler));
                // The chain is cleared on close, so reopening must leave exactly the end user's
                // handler.
                if (list.count() != 1)
                    throw new InternalError("Handler chain list size != 1 on open! [size=" + list.count() + "]");
            } catch (ELnkNotJoinedException ex) {
                throw new InternalError("Received 'not joined' exception when open() is called from join()!");
            }
        }

        /**
         * Get a chain handler object wrapping the specified handler.
         *
         * @param eventHandler The handler to be wrapped.
         *
         */
        public final Object get(ILnkEventHandler eventHandler) throws ELnkNotJoinedException {
            try {
                if (!threaded)
                    return getUnprotected(eventHandler);
                else synchronized (this) {
                    return getUnprotected(eventHandler);
                }
            } catch (ClassCastException unchecked) {
                throw new IllegalArgumentException("Specified object is not a chain handler");
            }
        }

        /**
         * Push the new handler and put it at the head of the event handler chain.
         *
         * @param handler The mandatory handler object. Specifying a null handler
         *                will causes an exception to be thrown.
         *
         * @throws IllegalArgumentException If the handler object belongs to some chain.
         */
        public final void push(Object handler) throws ELnkNotJoinedException {
            try {
                if (threaded)
                    synchronized (this) { pushUnprotected((Handler)handler); }
                else
                    pushUnprotected((Handler)handler);
            } catch (ClassCastException unchecked) {
                throw new IllegalArgumentException("Specified object is not a chain handler");
            }
        }

        /**
         * Next the next handler in the chain.
         *
         * @param object Mandatory object to be iterated over. This must
         *               be the object returned from this class's
         *               <code>get()</code> method.
         *
         * @return The handler that follows the supplied object in the
         *         event handler chain or null if the chain's end has
         *         been reached.
         *
         * @throws IllegalArgumentException If the supplied object does
         *         not belong to the chain.
         */
        public final ILnkEventHandler next(Object object) throws ELnkNotJoinedException {
            try {
                if (!threaded)
                    return nextUnprotected((Handler)object);
                else synchronized (this) {
                    return nextUnprotected((Handler)object);
                }
            } catch (ClassCastException unchecked) {
                throw new IllegalArgumentException("Specified object is not a chain handler");
            }
        }

        /**
         * Pop the specified handler from the event handler chain.
         *
         * @param handler Mandatory handler to be popped from 
         *                the event handler chain. This must be 
         *                the handler returned by this objects 
         *                <code>get()</code> method.
         *
         * @throws IllegalArgumentException If the handler does not 
         *         belong to this chain.
         */
        public final void pop(Object handler) throws ELnkNotJoinedException {
            try {
                if (threaded)
                    synchronized (this) { popUnprotected((Handler)handler); }
                else
                    popUnprotected((Handler)handler);
            } catch (ClassCastException unchecked) {
                throw new IllegalArgumentException("Specified object is not a chain handler");
            }
        }

        /**
         * Returns the number of event handlers in the chain.
         *
         * @return The number of event handlers in the chain.
         */
        public final int count() {
            if (threaded)
                synchronized (this) { return countUnprotected(); }
            else
                return countUnprotected();
        }

        /**
         * Closes the handler chain.
         */
        final void close() {
            // Closing clears every pushed handler; get, push, pop and next then throw 'not joined'
            // until the end user joins again.
            this.flgOpen = false;
            list.clear();
        }
    }

    /**
     * Each endpoint contains a wrapped event handler that implements
     * the core endpoint event handler interface. It routes events
     * from the wrapped endpoint to this endpoint's event handling methods.
     */
    private final class WrappedEndpointEventHandler implements ILnkEventHandlerCore {
        /**
         * Core method that receives all events from the wrapped endpoint
         * core implementation.
         *
         * @param dispatcher The dispatcher associated with the receiving thread.
         * @param type The event type.
         * @param data The event data. The type is specific to the type of the event.
         */
        @Override
        public final void onEvent(IEmxDispatcher dispatcher, int type, Object data) {

            // The codes match those passed to user handlers: 5 for packets, 7 for flush completion
            // and 8 for failure. Code 9 is handled here and not forwarded, and any other code is
            // ignored.
            switch (type) {
                case 5:
                    LnkPeerEndpoint.this.onEventPacket(dispatcher, data);
                    break;
                case 7:
                    LnkPeerEndpoint.this.onEventFlushComplete(dispatcher, data);
                    break;
                case 8:
                    LnkPeerEndpoint.this.onEventFailure(dispatcher, data);
                    break;
                case 9:
                    LnkPeerEndpoint.this.onEventClosure(dispatcher, data);
                    break;
                default:
                    LnkPeerEndpoint.this.onEventOther(dispatcher, data);
                    break;
            }
        }
    }

    /**
     * Sequence number generator for this link.
     */
    private final class SequenceNumSpace {
        private final AtomicLong atomicSno;
        private long plainSno;
        
        SequenceNumSpace () {
            // The atomic counter is used only when threaded; single-threaded endpoints use a plain
            // long. Both start at 1, so the first number issued is 1.
            if (threaded) {
                this.atomicSno = new AtomicLong(1);
                this.plainSno = 1;
            } else {
                this.atomicSno = null;
                this.plainSno = 1;
            }
        }
        
        final long next () {    
            if (threaded)
                return atomicSno.getAndIncrement();
            else
                return plainSno++;
        }
    }
    
    private final ILnkPeerEndpointCore pep;
    private final String name;
    private final String type;
    private final boolean flgPrivate;
    private final int maxUsers;
    private final boolean threaded;
    private final Date whenCreated;
    private final User[] users;
    private final WrappedEndpointEventHandler handler;
    private final EventHandlerChain eventHandlerChain;
    private volatile boolean flgFlushPendingAsyncCompletion;
    private volatile int numUsers;
    private volatile int numUsersWaitingOnAsyncFlushCompletion;
    private volatile boolean flgForceFailed;
    private volatile ILnkPeerEndpoint.State state;
    private volatile LnkContainer container;
    private SequenceNumSpace snoSpace;
    private Object attachment;

    /**
     * Private constructor; instances are created through {@link #create}.
     */
    private LnkPeerEndpoint(RootConfig.ObjectConfig config, ILnkPeerEndpointCore pep, HashMap<String,Object> props, String type) throws ELnkException {
        super(config);
        this.pep = pep;
        this.type = type;
        this.flgPrivate = UtlProps.getValue(props, "private", false);
        // The configured user limit is clamped to 1..256; for example, 0 becomes 1 and 1000
        // becomes 256. The slot array below is always 256 long, because slots are indexed by LTP
        // rather than by count.
        this.maxUsers = Math.min(Math.max(UtlProps.getValue(props, "maxusers", 256), 1), 256);
        this.name = UtlProps.getValue(props, "name", null);
        this.whenCreated = new Date();
        this.users = new User[256];
        this.handler = new WrappedEndpointEventHandler();
        // This must be set before the sequence number space is built, since that constructor reads
        // it.
        this.threaded = getRootEndpoint().getThreadingModel() != ILnkRootEndpoint.ThreadingModel.strw;
        this.eventHandlerChain = new EventHandlerChain(this);
        this.state = ILnkPeerEndpoint.State.CONNECTED;
        this.snoSpace = new SequenceNumSpace();

        // A private endpoint ignores the container property and never joins a container.
        if (!flgPrivate) {
            String containerName = UtlProps.getValue(props, "container", null);
            if (containerName != null && (this.container = LnkRegistry.getInstance().getContainer(containerName)) != null) {
                try {
                    this.container.addLink(this);
                } catch (ELnkAlreadyPresentException unchecked) {
                    throw new ELnkException("link '" + getName() + "' already present in container '" + containerName + "'");
                } catch (ELnkReadOperationalException unchecked) {
                    throw new ELnkException("link '" + getName() + "' read is operational");
                } catch (ELnkNotCompatibleException unchecked) {
                    throw new ELnkException("link '" + getName() + "' is not compatible with container '" + containerName + "'");
                }
            } else if (containerName != null)
                throw new ELnkException("invalid link container '" + containerName + "'");
        }
        
        /* set the wrapped event handler as the wrapped endpoint's handler */
        this.pep.setEventHandler(this.handler);
        
        if (tracer.debug)
            tracer.log(this + " Peer endpoint create complete", Tracer.Level.DEBUG);
    }

    /**
     * Handles packet events. Delivers the event
     * to the user at whom the packet is targeted at.
     */
    private final void onEventPacket(IEmxDispatcher dispatcher, Object data) {

        if (state == ILnkPeerEndpoint.State.CONNECTED) {
            PktPacket packet = (PktPacket)data;
            short ltp = packet.getHeader().getDestPort();
            // Destination ports outside 0..255 cannot index a user slot and are dropped. A valid
            // port with no joined user is dropped silently.
            if (ltp < 0 || ltp >= users.length) {
                if (tracer.debug)
                    tracer.log(this + " Discarding inbound packet with invalid destination port [ltp=" + ltp + "]", Tracer.Level.DEBUG);
                return;
            }
            User user = users[ltp];
            if (user != null) {
                // The handler is read through the atomic reference without the endpoint lock, so a
                // swap from the handler chain takes effect for the next packet.
                user.handler.get().onEvent(dispatcher, this, 5, data);
            }
        } else if (state == ILnkPeerEndpoint.State.CLOSED || state == ILnkPeerEndpoint.State.FAILED)
            throw new InternalError("Received PACKET event in " + state + " state!");
        else if (tracer.debug)
            tracer.log(this + " Discarding inbound packet [state=" + state + "]", Tracer.Level.DEBUG);
    }
    
    /**
     * Handles flush complete events. When a flush completion
     * event is received, all users who has pending flush events
     * for the said completion event will have their handlers invoked.
     */
    private final void onEventFlushCompleteUnprotected(IEmxDispatcher dispatcher, Object data) {
        if (state == ILnkPeerEndpoint.State.CONNECTED || state == ILnkPeerEndpoint.State.CLOSING) {
            ILnkPeerEndpoint.AsynchronousFlushContext flushContext = (ILnkPeerEndpoint.AsynchronousFlushContext)data;
            if (tracer.debug)
                tracer.log(this + " Received flush completion event [flushContext=" + flushContext + "]...", Tracer.Level.DEBUG);
            // The flag and the waiting count are cleared before dispatch. This lets handlers that
            // enque or flush from inside the callback start a new flush instead of being queued
            // behind the one that just completed.
            flgFlushPendingAsyncCompletion = false;
            int numWaitingUsers = numUsersWaitingOnAsyncFlushCompletion;
            numUsersWaitingOnAsyncFlushCompletion = 0;

            if (tracer.debug)
                tracer.log(this + " Dispatching flush completion event to users [numWaitingUsers=" + numWaitingUsers + "]...", Tracer.Level.DEBUG);

            // The loop stops once every waiting user has been notified, rather than scanning all
            // slots. It relies on the count matching the number of users holding a pending
            // context.
            for (int i = 0; numWaitingUsers > 0; i++) {
                if (users[i] != null && users[i].pendingFlushContext != null) {
                    ILnkPeerEndpoint.AsynchronousFlushContext userFlushContext = users[i].pendingFlushContext;
                    users[i].pendingFlushContext = null;

                    /* mark other users' contexts complete and copy the
                       status from the context that completed */
                    if (userFlushContext != flushContext) {
                        userFlushContext.inProgress = false;
                        userFlushContext.syncComplete = false;
                        userFlushContext.status = flushContext.status;
                    }
                    /* call user's handler */
                    try {
                        // Handler exceptions are swallowed so one failing user cannot stop
                        // delivery to the rest or skip the deferred close below.
                        users[i].handler.get().onEvent(dispatcher, this, 7, userFlushContext);
                    } catch (Exception unchecked) {
                    }
                    numWaitingUsers--;
                }
            }

            /* do close if it was pending */
            if (state == ILnkPeerEndpoint.State.CLOSING) {
                if (tracer.debug)
                    tracer.log(this + " Close waiting for flush completion. Closing...", Tracer.Level.DEBUG);
                closeFinal();
            }
        } else if (state == ILnkPeerEndpoint.State.CLOSED)
            throw new InternalError("Received FLUSH COMPLETION event in CLOSED state!");
        else if (tracer.debug)
            tracer.log(this + " Discarding flush completion event [state=" + state + "]", Tracer.Level.DEBUG);
    }
    private final void onEventFlushComplete(IEmxDispatcher dispatcher, Object data) {
        if (threaded)
            synchronized (this) { onEventFlushCompleteUnprotected(dispatcher, data); }
        else
            onEventFlushCompleteUnprotected(dispatcher, data);
    }

    /**
     * Handles failure events. When a failure event is received,
     * all users who remain joined with the endpoint will have their
     * handlers invoked with the same event.
     *<p>
     * Note that once failure is reported, no further user joins
     * will be allowed.
     */
    private final void onEventFailure(IEmxDispatcher dispatcher, Object data) {
        if (state == ILnkPeerEndpoint.State.CONNECTED) {

            /* now transition out of open to failed */
            state = ILnkPeerEndpoint.State.FAILED;

            /* send event to each user */
            for (int i=0; i<users.length; i++) {
                User user = users[i];
                if (user != null) {
                    user.handler.get().onEvent(dispatcher, this, 8, data);
                }
            }
        } else if (state == ILnkPeerEndpoint.State.CLOSED)
            throw new InternalError("Received FAILURE event in CLOSED state!");
        else if (tracer.debug)
            tracer.log(this + " Discarding failure event [state=" + state + "]", Tracer.Level.DEBUG);
    }

    /**
     * Handles closure events. When a close event is received,
     * the endpoint is marked closed.
     */
    private final void onEventClosure(IEmxDispatcher dispatcher, Object data) {
        // Closure is only expected after a local close or a failure. In any other state it is an
        // internal error.
        if (state == ILnkPeerEndpoint.State.CLOSING || state == ILnkPeerEndpoint.State.FAILED) {
            if (tracer.debug)
                tracer.log(this + " Received closure event. Marking endpoint as closed.", Tracer.Level.DEBUG);
            this.state = ILnkPeerEndpoint.State.CLOSED;
            /* remove from container if in one */
            if (container != null) {
                try {
                    // Removing a closed link must not hit 'read operational', so that case is an
                    // internal error.
                    container.removeLink(getName(), 1);
                } catch (ELnkReadOperationalException unchecked) {
                    throw new InternalError("Received an 'read operational' exception when removing a closed link from container!");
                }
            }
        }
        else
           throw new InternalError("Received CLOSURE event in " + state + " state!");
    }

    /**
     * Handles all other events.
     */
    private final void onEventOther(IEmxDispatcher dispatcher, Object data) {
    }

    /**
     * Perform core close after flush completion has been received with respect to pending flush.
     */
    private final void closeFinal() {
        /* now close */
        try {
            // Failures from the core close are printed and logged but not propagated. The state
            // stays CLOSING until the closure event sets CLOSED.
            pep.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (tracer.debug)
                tracer.log(this + " Failure in closing wrapped endpoint [error=" + e.toString() + "].", Tracer.Level.DEBUG);
        }
    }

    /**
     * Update the pending flush contexts list with the new flush context.
     */
    private final void updatePendingFlushContexts(short ltp, boolean syncFlush, ILnkPeerEndpoint.FlushContext flushContext) throws ELnkFlushInProgressException {
        /* record the pending flush context */
        if (syncFlush || users[ltp].pendingFlushContext != null)
            throw new ELnkFlushInProgressException();

        ILnkPeerEndpoint.AsynchronousFlushContext userFlushContext = users[ltp].pendingFlushContext = (ILnkPeerEndpoint.AsynchronousFlushContext)flushContext;
        // A context the core already marked in progress keeps its fields. Otherwise it is reset to
        // in-progress with no status, so it reads as pending until the completion event fills it
        // in.
        if (!userFlushContext.inProgress) {
            userFlushContext.inProgress = true;
            userFlushContext.syncComplete = false;
            userFlushContext.status = null;
        }
        numUsersWaitingOnAsyncFlushCompletion++;
    }
    
    /**
     * Resolves the specified ltp into an actual ltp
     * or throws an exception if the ltp is invalid.
     */
    private final short validateAndResolveLtp (short ltp) {
        if (ltp < -1 || ltp > 255)
            throw new IllegalArgumentException("LTP must be between -1 and 255 both inclusive");
        // An LTP of -1 stands for this endpoint's own LTP (the end user). The accepted range
        // -1..255 matches the 256 user slots.
        return ltp == -1 ? getLtp() : ltp;
    }
    
    /**
     * Set the specified container for the peer endpoint.
     */
    private final void setContainerUnprotected(LnkContainer newContainer) throws
            ELnkInvalidStateException, ELnkPrivateException, ELnkReadOperationalException, ELnkNotCompatibleException {
        /* attempt to migrate */
        if (tracer.debug) tracer.log(this + " Migrating to container " + newContainer + "...", Tracer.Level.DEBUG);
        // Migration is allowed only while CONNECTED or FAILED.
        if (state != ILnkPeerEndpoint.State.CONNECTED && state != ILnkPeerEndpoint.State.FAILED) {
            if (tracer.debug) tracer.log(this + " Invalid state on container migrate [state=" + state + "].", Tracer.Level.DEBUG);
            throw new ELnkInvalidStateException("set container", state.toString());
        }

        /* if they are the same then this is a no-op */
        if (newContainer != container) { 

            if (flgPrivate) {
                if (tracer.debug) tracer.log(this + " Endpoint is private. Cannot migrate.", Tracer.Level.DEBUG);
                throw new ELnkPrivateException();
            }

            /* remove from container if we are in one */
            if (container != null && container.removeLink(getName(), 0) != this)
                throw new InternalError("Removal of link from container removed a different link!");

            /* attempt to add it to new container. If it fails
             * we will readd it to the old container before
             * rethrowing the exception out of this method */
            try {
                if (newContainer != null)
                    newContainer.addLink(this);
                // The field changes only after the new container accepts the link. On an
                // incompatibility failure it still names the old container, which the link is
                // re-added to before the exception is rethrown.
                container = newContainer;
            } catch (ELnkAlreadyPresentException unchecked) {
                throw new InternalError("Received an 'already present' exception when adding link to new container!");
            } catch (ELnkReadOperationalException unchecked) {
                throw new InternalError("Received an 'read operational' exception when adding link to new container!");
            } catch (ELnkNotCompatibleException e) {
                try {
                    if (container != null)
                        container.addLink(this);
                } catch (Exception unchecked) {
                    throw new InternalError("Received exception [" + unchecked.toString() + "] when readding endpoint to container on migrate failure!");
                }
                throw e;
            }
        }
    }

    /**
     * Returns the enqueued size reported by the wrapped endpoint.
     */
    private final int getEnqueuedSizeUnprotected() throws ELnkInvalidStateException {
        // Only CONNECTED and FAILED endpoints report an enqueued size.
        if (state != ILnkPeerEndpoint.State.CONNECTED && state != ILnkPeerEndpoint.State.FAILED) {
            throw new ELnkInvalidStateException("set event handler", state.toString());
        }
        return pep.getEnqueuedSize();
    }

    /**
     * Returns true if the user is already joined. False otherwise.
     */
    private final boolean isJoinedUnprotected(short ltp)  {
        short resolvedLtp = validateAndResolveLtp(ltp);
        return users[resolvedLtp] != null;
    }
        
    /**
     * Join the calling thread to the endpoint with the specified event handler.
     */
    private final void joinUnprotected(short ltp, ILnkEventHandler handler) throws
            ELnkInvalidStateException, ELnkAlreadyJoinedException, ELnkMaxUsersReachedException {

        short resolvedLtp = validateAndResolveLtp(ltp);
        if (tracer.debug)
            tracer.log(this + " User [ltp=" + resolvedLtp + "] is joining...", Tracer.Level.DEBUG);

        if (state == ILnkPeerEndpoint.State.CONNECTED) {

            // The already-joined check comes before the capacity check, so rejoining a full
            // endpoint reports 'already joined'.
            if (users[resolvedLtp] != null) {
                if (tracer.debug)
                    tracer.log(this + " User already joined.", Tracer.Level.DEBUG);
                throw new ELnkAlreadyJoinedException(resolvedLtp);
            } else if (numUsers >= maxUsers) {
                if (tracer.debug)
                    tracer.log(this + " Max users already reached [max=" + maxUsers + "].", Tracer.Level.DEBUG);
                throw new ELnkMaxUsersReachedException();
            } else {
            
                /* issue the join request unless we are joining as the end user */
                if (resolvedLtp != getLtp())
                    pep.join(resolvedLtp);

                /* register the user with the new handler */
                users[resolvedLtp] = new User(ltp, handler);
                numUsers++;
                
                /* if joining the end user, then open the chain */
                if (resolvedLtp == getLtp())
                    eventHandlerChain.open(handler);
                
                /* join complete */
                if (tracer.debug)
                    tracer.log(this + " User [ltp=" + resolvedLtp + "] has joined.", Tracer.Level.DEBUG);
            }

        } else if (state == ILnkPeerEndpoint.State.FAILED) {
            if (tracer.debug)
                tracer.log(this + " Endpoint has failed.", Tracer.Level.DEBUG);
        } else {
            if (tracer.debug)
                tracer.log(this + " Invalid state on join [state=" + state + "].", Tracer.Level.DEBUG);
            throw new ELnkInvalidStateException("join", state.toString());
        }
    }

    /**
     * Leave the endpoint for the calling thread.
     */
    private final void leaveUnprotected(short ltp, int flags) throws ELnkInvalidStateException, ELnkNotJoinedException, ELnkFlushInProgressException, ELnkOpFailedException {

        short resolvedLtp = validateAndResolveLtp(ltp);
        // Bit 1 lets a user leave while its asynchronous flush is still pending. Bit 2 skips the
        // close attempt that otherwise follows every leave.
        boolean flgAllowFlushPending = (flags & 1) == 1;
        boolean flgSuppressClose = (flags & 2) == 2;
        
        if (tracer.debug)
            tracer.log(this + " User [ltp=" + resolvedLtp + "] is leaving...", Tracer.Level.DEBUG);

        if (state == ILnkPeerEndpoint.State.CONNECTED || state == ILnkPeerEndpoint.State.FAILED) {

            if (users[resolvedLtp] != null) {
            
                /* Check if flush is pending asynchronous completion */
                if (!flgAllowFlushPending && users[resolvedLtp].pendingFlushContext != null) {
                    if (tracer.debug)
                        tracer.log(this + " Flush pending async completion.", Tracer.Level.DEBUG);
                    throw new ELnkFlushInProgressException();
                }
                
                /* remove any pending asynchronous flush */
                if (users[resolvedLtp].pendingFlushContext != null)
                    numUsersWaitingOnAsyncFlushCompletion--;

                /* mark the user state */
                users[resolvedLtp] = null;
                numUsers--;

                /* issue the leave request unless we are leaving as the end user */
                if (resolvedLtp != getLtp())
                    pep.leave(resolvedLtp);
                
                /* if leaving as the end user, then close the chain */
                if (resolvedLtp == getLtp())
                    eventHandlerChain.close();

                /* if not suppressing close, then attempt to close the link */
                if (!flgSuppressClose)
                    closeUnprotected(resolvedLtp, false);
            
                /* leave complete */
                if (tracer.debug)
                    tracer.log(this + " User [ltp=" + resolvedLtp + "] has left.", Tracer.Level.DEBUG);

            } else {
                if (tracer.debug)
                    tracer.log(this + " User not joined.", Tracer.Level.DEBUG);
                throw new ELnkNotJoinedException(resolvedLtp);
            }
        } else {
            if (tracer.debug)
                tracer.log(this + " Invalid state on leave [state=" + state + "].", Tracer.Level.DEBUG);
            throw new ELnkInvalidStateException("leave", state.toString());
        }
    }
    
    /**
     * Enqueues the supplied packet on behalf of the calling thread.
     */
    private final boolean enqueUnprotected(short ltp, PktPacket packet, ILnkPeerEndpoint.FlushContext flushContext, int flags) throws 
            ELnkInvalidStateException, ELnkNotOwnerException, ELnkNotJoinedException, ELnkFlushInProgressException, ELnkOpFailedException {
    
        short resolvedLtp = validateAndResolveLtp(ltp);
        // A null flush context counts as a synchronous blocking flush. Any mode other than the two
        // synchronous ones is treated as asynchronous, and the context is then cast to
        // AsynchronousFlushContext below.
        boolean syncBlockingFlush =  flushContext == null || flushContext.flushMode == ILnkPeerEndpoint.FlushContext.FlushMode.SYNC_BLOCKING; 
        boolean syncNonBlockingFlush = flushContext != null && flushContext.flushMode == ILnkPeerEndpoint.FlushContext.FlushMode.SYNC_NON_BLOCKING;
        boolean syncFlush = syncBlockingFlush || syncNonBlockingFlush;

        boolean flgFlushSuppress = (flags & 8) == 8;
        // Suppress (8) takes priority over force (0x10): if both bits are set, no forced flush
        // happens.
        boolean flgFlushForce = !flgFlushSuppress && (flags & 0x10) == 0x10;
        
        if (tracer.debug)
            tracer.log(this + " Enqueuing packet [packet=" + packet + " flushSuppress=" + flgFlushSuppress + " syncFlush=" + syncFlush + "]...", Tracer.Level.DEBUG);
        
        // The volatile state is read once so every branch below tests the same value.
        ILnkPeerEndpoint.State state = this.state;
            
        if (state == ILnkPeerEndpoint.State.CONNECTED) {
            if (users[resolvedLtp] != null) {
                if (!flgFlushPendingAsyncCompletion) {
                    boolean flushed = false;
                    if (!flgForceFailed) {

                        /* suppress auto-flush if flush force is required, the flush is done explicitly below */
                        if (flgFlushForce)
                            flags |= 8;
                        // Flag 0x10 (force) only matters here and is stripped before the call goes
                        // down. When forcing, bit 8 is set so the core does not auto-flush, and
                        // the explicit flush below runs instead. For example, flags 0x10 reach the
                        // core as 0x08. Flags 0x18 also reach it as 0x08, but because suppress
                        // wins, no forced flush follows.
                        flags &= ~0x10;

                        /* default unset source and destination ports */
                        if (packet.getHeader().getSrcPort() == 0) {
                            packet.getHeader().setSrcPort(getLtp());
                        }
                        if (packet.getHeader().getDestPort() == 0) {
                            packet.getHeader().setDestPort(pep.getPeerLtp());
                        }
                        flushed = pep.enque(packet, flushContext, flags);

                        /* if no flush was done and we are asked to force flush, do it now */
                        if (!flushed && flgFlushForce) {
                            if (tracer.debug)
                                tracer.log(this + " Enque did not auto-flush and force flush is set. Flushing....", Tracer.Level.DEBUG);
                            pep.flush(flushContext);
                            flushed = true;
                        }

                        /* if flush was done as part of enque and it was asynchronous, record flush */
                        if (flushed && !syncFlush && ((ILnkPeerEndpoint.AsynchronousFlushContext)flushContext).inProgress) {
                            if (tracer.debug)
                                tracer.log(this + " Enque did auto-flush, flush is async and flushing pending completion. Recording flush context.", Tracer.Level.DEBUG);
                            flgFlushPendingAsyncCompletion = true;
                            updatePendingFlushContexts(resolvedLtp, syncFlush, flushContext);
                        }
                    } else {
                        if (tracer.debug)
                            tracer.log(this + " Endpoint has been force failed. Ignoring enque request.", Tracer.Level.DEBUG);
                    }
                    if (tracer.debug)
                        tracer.log(this + " Enque complete [flushed=" + flushed + "].", Tracer.Level.DEBUG);
                    return flushed;
                } else {
                    if (tracer.debug)
                        tracer.log(this + " Flush pending asynchronous completion. Enqueuing without flush and recording flush context.", Tracer.Level.DEBUG);
                    // While an earlier asynchronous flush awaits completion, the packet reaches the
                    // wrapped endpoint with its auto-flush suppressed (8, force 0x10 stripped), and
                    // this user's context is recorded so the user is notified with the shared
                    // completion. It reports true.
                    updatePendingFlushContexts(resolvedLtp, syncFlush, flushContext);
                    if (!flgForceFailed) {
                        if (packet.getHeader().getSrcPort() == 0) {
                            packet.getHeader().setSrcPort(getLtp());
                        }
                        if (packet.getHeader().getDestPort() == 0) {
                            packet.getHeader().setDestPort(pep.getPeerLtp());
                        }
                        pep.enque(packet, flushContext, (flags | 8) & ~0x10);
                    }
                    return true;
                }
            } else {
                if (tracer.debug)
                    tracer.log(this + " User not joined.", Tracer.Level.DEBUG);
                throw new ELnkNotJoinedException(resolvedLtp); 
            }
        } else {
            if (state == ILnkPeerEndpoint.State.FAILED) {
                if (tracer.debug)
                    tracer.log(this + " Endpoint has failed.", Tracer.Level.DEBUG);
            } else {
                if (tracer.debug)
                    tracer.log(this + " Invalid state on enque [state=" + state + "].", Tracer.Level.DEBUG);
                throw new ELnkInvalidStateException("enque", state.toString());
            }
        }
        return false;
    }
    
    /**
     * Flush the already enqueued packets on behalf of the calling thread.
     */
    private final void flushUnprotected(short ltp, ILnkPeerEndpoint.FlushContext flushContext) throws
            ELnkInvalidStateException, ELnkNotOwnerException, ELnkNotJoinedException, ELnkFlushInProgressException, ELnkOpFailedException {

        short resolvedLtp = validateAndResolveLtp(ltp);
        boolean syncBlockingFlush =  flushContext == null || flushContext.flushMode == ILnkPeerEndpoint.FlushContext.FlushMode.SYNC_BLOCKING; 
        boolean syncNonBlockingFlush = flushContext != null && flushContext.flushMode == ILnkPeerEndpoint.FlushContext.FlushMode.SYNC_NON_BLOCKING;
        boolean syncFlush = syncBlockingFlush || syncNonBlockingFlush;
    
        if (tracer.debug)
            tracer.log(this + " Flushing endpoint [syncFlush=" + syncFlush + "]...", Tracer.Level.DEBUG);

        if (state == ILnkPeerEndpoint.State.CONNECTED) {
            if (users[resolvedLtp] != null) {
                if (!flgFlushPendingAsyncCompletion) {
                    if (!flgForceFailed) {
                        pep.flush(flushContext);
                        if (!syncFlush && ((ILnkPeerEndpoint.AsynchronousFlushContext)flushContext).inProgress) {
                            if (tracer.debug)
                                tracer.log(this + " Flush is async and flushing pending completion. Recording flush context.", Tracer.Level.DEBUG);
                            flgFlushPendingAsyncCompletion = true;
                            updatePendingFlushContexts(resolvedLtp, syncFlush, flushContext);
                        }
                        if (tracer.debug)
                            tracer.log(this + " Flush complete.", Tracer.Level.DEBUG);
                    } else {
                        if (tracer.debug)
                            tracer.log(this + " Endpoint has been force failed. Ignoring flush request.", Tracer.Level.DEBUG);
                    }
                } else {
                    if (tracer.debug)
                        tracer.log(this + " Flush pending asynchronous completion. Recording flush context.", Tracer.Level.DEBUG);
                    updatePendingFlushContexts(resolvedLtp, syncFlush, flushContext);
                }
            } else {
                if (tracer.debug)
                    tracer.log(this + " User not joined.", Tracer.Level.DEBUG);
                throw new ELnkNotJoinedException(resolvedLtp); 
            }
        } else {
            if (state == ILnkPeerEndpoint.State.FAILED) {
                if (tracer.debug)
                    tracer.log(this + " Endpoint has failed.", Tracer.Level.DEBUG);
            } else {
                if (tracer.debug)
                    tracer.log(this + " Invalid state on flush [state=" + state + "].", Tracer.Level.DEBUG);
                throw new ELnkInvalidStateException("flush", state.toString());
            }
        }
    }
    
    /**
     * Force fail the endpoint so that further enque and flush
     * requests are ignored.
     */
    private final void failUnprotected(Exception e) throws ELnkInvalidStateException, ELnkOpFailedException {
        
        if (tracer.debug)
            tracer.log(this + " Failing endpoint <endpoint=" + this + "> [e=" + e.toString() + "]...", Tracer.Level.DEBUG);

        if (state == ILnkPeerEndpoint.State.CONNECTED) {
            // Force failing requires read to be operational. It only sets a flag and leaves the
            // state CONNECTED, so enque and flush become silent no-ops and enque returns false.
            if (isReadOperational()) {
                flgForceFailed = true;
                if (tracer.debug)
                    tracer.log(this + " Fail complete.", Tracer.Level.DEBUG);
            } else {
                if (tracer.debug)
                    tracer.log(this + " Invalid state on fail [read is not operational].", Tracer.Level.DEBUG);
                throw new ELnkInvalidStateException("set event handler", "read not started");
            }
        } else {
            // Failing an already failed endpoint is a no-op.
            if (state == ILnkPeerEndpoint.State.FAILED) {
                if (tracer.debug)
                    tracer.log(this + " Endpoint already failed.", Tracer.Level.DEBUG);
            } else {
                if (tracer.debug)
                    tracer.log(this + " Invalid state on fail [state=" + state + "].", Tracer.Level.DEBUG);
                throw new ELnkInvalidStateException("fail", state.toString());
            }
        }
    }
    
    /**
     * Close the peer endpoint which will reject further usage.
     * <p>
     * If requested, the user with the specified LTP leaves first.
     * The endpoint is only closed once all users have left.
     */
    private final void closeUnprotected(short ltp, boolean flgLeave) throws ELnkOpFailedException {
        
        if (tracer.debug)
            tracer.log(this + " Closing endpoint [ltp=" + ltp + " leave=" + flgLeave + "]...", Tracer.Level.DEBUG);

        // Closing an endpoint that is already closing or closed is a no-op.
        if (state != ILnkPeerEndpoint.State.CLOSING && state != ILnkPeerEndpoint.State.CLOSED) {
            
            /* if we specified to leave, do it first */
            if (flgLeave) {
                try {
                    // Flags 3 combine 1 (allow a pending flush) and 2 (suppress close). The
                    // suppress bit keeps leave from calling back into close, since this method
                    // does the close check itself. The allow bit is why a 'flush in progress'
                    // result here is treated as impossible.
                    leave(ltp, 3);
                } catch (ELnkNotJoinedException unchecked) {
                } catch (ELnkFlushInProgressException unchecked) {
                    throw new InternalError("leave reported 'flush in progress' when explictly asked to allow flush to be pending");
                }
            }
            
            /* only close if all endpoint users have left */
            int i = 0;
            // All slots are scanned rather than trusting numUsers; the endpoint closes only when
            // every slot is empty.
            while (i < users.length && users[i] == null)
                i++;
            if (i == users.length) {
                if (tracer.debug)
                    tracer.log(this + " All endpoint users have left. Proceeding to close...", Tracer.Level.DEBUG);
                state = ILnkPeerEndpoint.State.CLOSING;
                // The state becomes CLOSING before the core close either way. That makes later
                // close calls no-ops and lets the flush completion handler know it must finish the
                // close.
                if (!flgFlushPendingAsyncCompletion) {
                    if (tracer.debug)
                        tracer.log(this + " Flush not pending async completion. Closing...", Tracer.Level.DEBUG);
                    closeFinal();
                } else {
                    if (tracer.debug)
                        tracer.log(this + " Flush still pending async completion. Waiting for flush to complete before closing.", Tracer.Level.DEBUG);
                }
            } else {
                if (tracer.debug)
                    tracer.log(this + " Some users are still joined. Not closing now.", Tracer.Level.DEBUG);
            }
        } else {
            if (tracer.debug)
                tracer.log(this + " Endpoint already closing or closed [state=" + state + "].", Tracer.Level.DEBUG);
        }
    }

    /**
     * Swap in the supplied new event handler. Used internally by the
     * event handler chain interface.
     */
    final ILnkEventHandler swap(ILnkEventHandler handler) throws ELnkInvalidStateException, ELnkNotJoinedException {
        if (tracer.debug)
            tracer.log(this + " End user [ltp=" + getLtp() + "] is swapping handlers.", Tracer.Level.DEBUG);

        // Handler swaps need the end user to be joined in CONNECTED or FAILED state.
        if (state == ILnkPeerEndpoint.State.CONNECTED || state == ILnkPeerEndpoint.State.FAILED) {

            if (users[getLtp()] != null) {
                if (tracer.debug)
                    tracer.log(this + " End user [ltp=" + getLtp() + "] has swapped handlers", Tracer.Level.DEBUG);
                // The previous handler is returned. The atomic swap makes the change visible to
                // packet dispatch, which reads the handler without locking.
                return users[getLtp()].handler.getAndSet(handler);
            } else {
                if (tracer.debug)
                    tracer.log(this + " End user not joined.", Tracer.Level.DEBUG);
                throw new ELnkNotJoinedException(getLtp());
            }
        } else {
            if (tracer.debug)
                tracer.log(this + " Invalid state on swap [state=" + state + "].", Tracer.Level.DEBUG);
            throw new ELnkInvalidStateException("swap", state.toString());
        }
    }

    /**
     * Returns an ILnkPeerEndpoint object wrapping the specified core endpoint.
     *
     * @param config The object configuration.
     * @param pep The core peer endpoint being wrapped.
     * @param props A collection of property values to be used to configure the endpoint.
     * @param type The endpoint type.
     *
     * @return The newly created endpoint.
     *
     * @throws ELnkException If failed to create the endpoint.
     */
    public static ILnkPeerEndpoint create (
        final RootConfig.ObjectConfig config,
        final ILnkPeerEndpointCore pep,
        final HashMap<String,Object> props,
        final String type
    ) throws ELnkException {
        return new LnkPeerEndpoint(config, pep, props, type);
    }

    /**
     * Handles core API for attaching an object to the link.
     */
    public final void setAttachment(Object object) {
        this.attachment = object;
    }

    /**
     * Get the specified attachment to this link.
     */
    public final Object getAttachment() {
        return this.attachment;
    }

    /**
     * Returns the configured name if one was set, or else the name
     * assigned to the wrapped peer endpoint.
     */
    public String getName() {
        // A configured name takes priority over the wrapped endpoint's name. Container lookups use
        // this name.
        return name != null ? name : pep.getName();
    }

    /**
     * Returns the name assigned to the link by providers.
     *
     * Consumers <b>should never</b> call this method.
     */
    public String getNameInternal() {
        return pep.getName();
    }

    /**
     * Get the type of the link.
     *
     * @return The link's type.
     */
    public String getType() {
        return type;
    }

    /**
     * Gets the LTP of the wrapped peer endpoint.
     */
    public short getLtp () {
        return pep.getLtp();
    }

    /**
     * When this endpoint was created.
     */
    public final Date getWhenCreated () {
        return whenCreated;
    }

    /**
     * Get the connected state.
     */
    public final ILnkPeerEndpoint.State getState () {
        return state;
    }

    /**
     * Returns the next sequence number from this link.<p>
     *
     * Sequence numbers generated are unique only within that link.
     *
     * <b>note:</b>numbers start from 1.
     */
    public final long getNextSequenceNum() {
        return snoSpace.next();
    }

    /**
     * Returns the event handler chain.
     */
    public final ILnkPeerEndpoint.EventHandlerChain getHandlerChain() {
        return eventHandlerChain;
    }
    
    /**
     * Returns true if this object is a group endpoint. False otherwise.
     */
    public final boolean isGroupEndpoint() {
        return pep.isGroupEndpoint();
    }
    
    /**
     * Returns true if this object is a root endpoint. False otherwise.
     */
    public final boolean isRootEndpoint() {
        return pep.isRootEndpoint();
    }
    
    /**
     * Returns the root endpoint from which this endpoint was derrived from.
     */
    public final ILnkRootEndpoint getRootEndpoint() {
        return pep.getRootEndpoint();
    }
    
    /**
     * Returns whether read is operational on the root endpoint.
     */
    public final boolean isReadOperational() {
        return pep.getRootEndpoint().isReadOperational();
    }

    /**
     * Get the container to which this link is associated with.
     */
    public final LnkContainer getContainer () {
        return container;
    }

    /**
     * Handles container migration.
     */
    public final void setContainer(LnkContainer container) throws ELnkInvalidStateException, ELnkPrivateException, ELnkReadOperationalException, ELnkNotCompatibleException {
        if (threaded)
            synchronized (this) { setContainerUnprotected(container); }
        else
            setContainerUnprotected(container);
    }

    /**
     * Get the enqueued size reported by the wrapped endpoint.
     */
    public final int getEnqueuedSize() throws ELnkInvalidStateException {
        if (threaded) synchronized (this) { return getEnqueuedSizeUnprotected(); } else return getEnqueuedSizeUnprotected();
    }

    /**
     * Returns true if the user is already joined. False otherwise.
     */
    public final boolean isJoined(short ltp)  {
        if (threaded)
            synchronized (this) { return isJoinedUnprotected(ltp); }
        else
            return isJoinedUnprotected(ltp);
    }

    /**
     * Join the calling thread to the endpoint with the specified event handler.
     */
    public final void join(short ltp, ILnkEventHandler handler) throws
            ELnkInvalidStateException, ELnkAlreadyJoinedException, ELnkMaxUsersReachedException {
        if (threaded)
            synchronized (this) { 
                // The endpoint lock is taken before the chain lock, so user registration and
                // opening the chain happen together. The chain's own push and pop take only the
                // chain lock.
                synchronized(eventHandlerChain) {
                    joinUnprotected(ltp, handler); 
                }
            }
        else
            joinUnprotected(ltp, handler);
    }

    /**
     * Leave the endpoint for the user with the specified LTP.
     */
    public final void leave(short ltp, int flags) throws ELnkInvalidStateException, ELnkFlushInProgressException, ELnkNotJoinedException, ELnkOpFailedException {
        if (threaded)
            synchronized (this) { 
                // The same lock order as join: the endpoint first, then the chain.
                synchronized (eventHandlerChain) {
                    leaveUnprotected(ltp, flags); 
                }
            }
        else
            leaveUnprotected(ltp, flags);
    }

    /**
     * Enqueues the supplied packet to be sent by the peer endpoint on behalf of the specified user.
     */
    public final boolean enque(short ltp, PktPacket packet, ILnkPeerEndpoint.FlushContext flushContext, int flags) throws 
            ELnkInvalidStateException, ELnkNotOwnerException, ELnkNotJoinedException, ELnkFlushInProgressException, ELnkOpFailedException {
        if (threaded)
            synchronized (this) { return enqueUnprotected(ltp, packet, flushContext, flags); }
        else
            return enqueUnprotected(ltp, packet, flushContext, flags);
    }

    /**
     * Flush the already enqueued packets on behalf of the specified user.
     */
    public final void flush(short ltp, ILnkPeerEndpoint.FlushContext flushContext) throws
            ELnkInvalidStateException, ELnkNotOwnerException, ELnkNotJoinedException, ELnkFlushInProgressException, ELnkOpFailedException {
        if (threaded)
            synchronized (this) { flushUnprotected(ltp, flushContext); }
        else
            flushUnprotected(ltp, flushContext);
    }

    /**
     * Force fail the endpoint so that further enque and flush
     * requests are ignored.
     */
    public final void fail(Exception e) throws ELnkInvalidStateException, ELnkOpFailedException {
        if (threaded)
            synchronized (this) { failUnprotected(e); }
        else
            failUnprotected(e);
    }

    /**
     * Close the peer endpoint which will reject further usages.<p>
     *
     * The user with the specified LTP leaves first; the endpoint
     * is only closed once all users have left.
     */
    public final void close(short ltp) throws ELnkOpFailedException {
        if (threaded)
            synchronized (this) { closeUnprotected(ltp, true); }
        else
            closeUnprotected(ltp, true);
    }

    /**
     * Returns a printable string for this endpoint object.
     */
    @Override
    public final String toString() {
        return "[" + getName() + " '" + getType() + "' ltp=" + getLtp() + " " + state + "]";
    }
}
