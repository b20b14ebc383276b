package com.prilavia.link;

/**
 * Thrown when the calling user does not own what it acts on.
 */
public class ELnkNotOwnerException extends ELnkException {
    public ELnkNotOwnerException() {
        super("not owner");
    }
}
