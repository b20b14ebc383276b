package com.prilavia.link;

/**
 * Thrown when a synchronous flush is asked for while an asynchronous flush is pending
 * completion, or when a user whose own asynchronous flush is pending flushes again or leaves.
 */
public class ELnkFlushInProgressException extends ELnkException {
    public ELnkFlushInProgressException() {
        super("flush in progress");
    }
}
