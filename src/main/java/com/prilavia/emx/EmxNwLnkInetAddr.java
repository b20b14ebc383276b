package com.prilavia.emx;

/**
 * A network link address of the form host:port.
 */
public final class EmxNwLnkInetAddr {
	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	public final String host;
	public final int port;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	private EmxNwLnkInetAddr(final String host, final int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Parses "host:port", split at the last ':'.
	 * @param address the address
	 * @return the parsed address
	 * @throws IllegalArgumentException when the host is empty or the port is no number in 0..65535
	 */
	public static EmxNwLnkInetAddr parse(final String address) {
		final int sep = address.lastIndexOf(':');
		if(sep <= 0) throw new IllegalArgumentException("invalid address [" + address + "]");
		final int port;
		try {
			port = Integer.parseInt(address.substring(sep + 1));
		} catch(NumberFormatException e) {
			throw new IllegalArgumentException("invalid port in address [" + address + "]");
		}
		if(port < 0 || port > 65535) throw new IllegalArgumentException("invalid port in address [" + address + "]");
		return new EmxNwLnkInetAddr(address.substring(0, sep), port);
	}
}
