package com.prilavia.emx;

/**
 * Names of the network link properties.
 */
public final class EmxNwLnkProps {
	/** Socket properties: localport is the local port that a TCP client binds. */
	public enum Socket { localport }

	private EmxNwLnkProps() { }
}
