package com.prilavia.link;

/**
 * Base of the checked link exceptions.
 */
public class ELnkException extends Exception {
    /**
     * @param message The message.
     */
    public ELnkException(String message) {
        super(message);
    }
}
