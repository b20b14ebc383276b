package com.prilavia.link;

/**
 * Thrown when a container holds links of another type.
 */
public class ELnkNotCompatibleException extends ELnkException {
    public ELnkNotCompatibleException() {
        super("link not compatible");
    }
}
