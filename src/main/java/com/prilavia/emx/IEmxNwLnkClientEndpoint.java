package com.prilavia.emx;

/**
 * The connecting end of a network link.
 */
public interface IEmxNwLnkClientEndpoint extends IEmxNwLnkEndpoint {
	/**
	 * Connects to the remote address.
	 * @param waitCond the wait condition, or null
	 * @return the connected peer endpoint, or null if a non-blocking connect has not completed
	 */
	IEmxNwLnkPeerEndpoint connect(EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

	/** @see #connect(EmxNwLnkOpWaitCond) */
	IEmxNwLnkPeerEndpoint connect() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

	/**
	 * @return the connect ready event or null if not supported
	 */
	IEmxNwConnectReadyEvent getConnectReadyEvent();
}
