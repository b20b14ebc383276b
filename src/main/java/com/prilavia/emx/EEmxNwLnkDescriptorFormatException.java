package com.prilavia.emx;

/**
 * Thrown when a network link descriptor cannot be parsed.
 */
public class EEmxNwLnkDescriptorFormatException extends EEmxException {
	public EEmxNwLnkDescriptorFormatException(final String descriptor) { super("invalid network link descriptor [" + descriptor + "]"); }
}
