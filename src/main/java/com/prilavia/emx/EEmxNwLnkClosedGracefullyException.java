package com.prilavia.emx;

/**
 * Thrown when a read finds that the peer closed its end of the link.
 */
public class EEmxNwLnkClosedGracefullyException extends EEmxException {
	public EEmxNwLnkClosedGracefullyException() { super("network link closed by peer"); }
}
