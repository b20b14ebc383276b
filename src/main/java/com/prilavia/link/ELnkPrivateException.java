package com.prilavia.link;

/**
 * Thrown when a private link is asked to change its container.
 */
public class ELnkPrivateException extends ELnkException {
    public ELnkPrivateException() {
        super("link is private");
    }
}
