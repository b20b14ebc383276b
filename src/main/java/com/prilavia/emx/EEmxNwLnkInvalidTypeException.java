package com.prilavia.emx;

/**
 * Thrown when a descriptor's type does not match the EMX implementation.
 */
public class EEmxNwLnkInvalidTypeException extends EEmxException {
	public EEmxNwLnkInvalidTypeException(final String type) { super("invalid network link type [" + type + "]"); }
}
