package com.prilavia.emx.nio;

import com.prilavia.emx.IEmxAlarmEvent;
import com.prilavia.emx.IEmxEventHandler;

/**
 * An alarm event of the NIO dispatcher: once scheduled, its handler runs every interval until cancelled.
 */
public final class EmxNioAlarmEvent implements IEmxAlarmEvent {
	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	final IEmxEventHandler handler;
	final int interval;
	/** When the alarm is next due, in ms; set by the dispatcher. */
	long due;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	/**
	 * @param handler the handler that receives the event
	 * @param interval the interval in ms
	 */
	public EmxNioAlarmEvent(final IEmxEventHandler handler, final int interval) {
		this.handler = handler;
		this.interval = interval;
	}
}
