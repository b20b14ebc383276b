package com.prilavia.emx;

/**
 * Thrown when a network link address is not of the form host:port.
 */
public class EEmxNwLnkInetAddrFormatException extends EEmxException {
	public EEmxNwLnkInetAddrFormatException(final String address) { super("invalid network link address [" + address + "]"); }
}
