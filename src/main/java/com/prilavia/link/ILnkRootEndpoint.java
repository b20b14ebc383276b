package com.prilavia.link;

/**
 * The root endpoint from which a link provider derives its peer endpoints.
 * The project declares it only; link providers implement it.
 */
public interface ILnkRootEndpoint {
    /**
     * How the endpoints of a root are used by threads.
     */
    enum ThreadingModel {
        /** Single thread: endpoints are used without locking. */
        strw,
        /** Multiple threads: endpoints synchronize their operations. */
        mtrw
    }

    /**
     * Returns the threading model of the root.
     */
    ThreadingModel getThreadingModel();

    /**
     * Returns whether read is operational on the root.
     */
    boolean isReadOperational();
}
