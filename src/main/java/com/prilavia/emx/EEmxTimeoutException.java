package com.prilavia.emx;

/**
 * Thrown when an operation times out.
 */
public class EEmxTimeoutException extends EEmxException {
	public EEmxTimeoutException(final String message) { super(message); }
}
