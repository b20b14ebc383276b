package com.prilavia.link;

/**
 * Thrown when a link whose read is operational is added to or removed from a container.
 */
public class ELnkReadOperationalException extends ELnkException {
    public ELnkReadOperationalException() {
        super("read is operational");
    }
}
