package com.prilavia.emx;

/**
 * Base of the checked EMX exceptions.
 */
public class EEmxException extends Exception {
	public EEmxException() { super(); }
	public EEmxException(final String message) { super(message); }
	public EEmxException(final Throwable cause) { super(cause); }
}
