package com.prilavia.link;

/**
 * Thrown when an operation of the link's core endpoint fails.
 */
public class ELnkOpFailedException extends ELnkException {
    /**
     * @param message What failed.
     */
    public ELnkOpFailedException(String message) {
        super(message);
    }
}
