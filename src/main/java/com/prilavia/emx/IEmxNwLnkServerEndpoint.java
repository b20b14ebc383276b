package com.prilavia.emx;

/**
 * The listening end of a network link.
 */
public interface IEmxNwLnkServerEndpoint extends IEmxNwLnkEndpoint {
	/**
	 * Accepts a connection.
	 * @param waitCond the wait condition, or null
	 * @return the accepted peer endpoint, or null if non-blocking and none waits
	 */
	IEmxNwLnkPeerEndpoint accept(EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

	/** @see #accept(EmxNwLnkOpWaitCond) */
	IEmxNwLnkPeerEndpoint accept() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

	/**
	 * @return the accept ready event or null if not supported
	 */
	IEmxNwAcceptReadyEvent getAcceptReadyEvent();
}
