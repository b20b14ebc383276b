package com.prilavia.link;

/**
 * Thrown when a container already holds a link of the same name.
 */
public class ELnkAlreadyPresentException extends ELnkException {
    public ELnkAlreadyPresentException() {
        super("link already present");
    }
}
