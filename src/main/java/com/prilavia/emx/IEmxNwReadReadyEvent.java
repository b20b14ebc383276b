package com.prilavia.emx;

/**
 * The event raised when a network link is ready to read.
 */
public interface IEmxNwReadReadyEvent {
	/**
	 * @param attachment the object handed to the event's handler, e.g. the link
	 */
	void setAttachment(Object attachment);
}
