package com.prilavia.emx;

/**
 * Thrown when a network link operation fails; the cause tells why.
 */
public class EEmxNwLnkOpFailedException extends EEmxException {
	public EEmxNwLnkOpFailedException(final Throwable cause) { super(cause); }
}
