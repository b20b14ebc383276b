package com.prilavia.emx.nio;

import com.prilavia.emx.IEmxEventHandler;
import com.prilavia.emx.IEmxUserEvent;

/**
 * A user event of the NIO dispatcher: its handler runs once for each dispatch.
 */
public final class EmxNioUserEvent implements IEmxUserEvent {
	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	final IEmxEventHandler handler;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	/**
	 * @param handler the handler that receives the event
	 */
	public EmxNioUserEvent(final IEmxEventHandler handler) {
		this.handler = handler;
	}
}
