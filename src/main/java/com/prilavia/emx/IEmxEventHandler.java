package com.prilavia.emx;

/**
 * Handles the events run by a dispatcher.
 */
public interface IEmxEventHandler {
	/**
	 * @param dispatcher the dispatcher running the event
	 * @param event the event
	 */
	void onEvent(IEmxDispatcher dispatcher, Object event);
}
