package com.prilavia.emx;

/**
 * Thrown when an operation is not allowed in the object's state.
 */
public class EEmxInvalidStateException extends EEmxException {
	public EEmxInvalidStateException(final String op, final String state) { super("cannot " + op + " in state " + state); }
}
