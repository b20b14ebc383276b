package com.prilavia.emx;

/**
 * A network link endpoint.
 */
public interface IEmxNwLnkEndpoint {
	/**
	 * Configures blocking or non-blocking operations.
	 * @param blocking true for blocking operations
	 */
	void configureBlocking(boolean blocking) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

	/**
	 * @return true if operations block
	 */
	boolean isBlocking() throws EEmxInvalidStateException;

	/**
	 * Closes the endpoint.
	 */
	void close() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;
}
