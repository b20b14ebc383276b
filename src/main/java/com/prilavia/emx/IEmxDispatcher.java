package com.prilavia.emx;

/**
 * Runs events on a thread of its own.
 */
public interface IEmxDispatcher {
	//-----------------------------------------------------------------------
	// PARAMS
	//-----------------------------------------------------------------------
	/**
	 * Dispatcher parameters.
	 */
	final class Params implements Cloneable {
		private Params() { }

		/** @return new parameters */
		public static Params create() { return new Params(); }

		@Override
		public Params clone() {
			try {
				return (Params) super.clone();
			} catch(CloneNotSupportedException e) {
				throw new InternalError(e);
			}
		}
	}

	//-----------------------------------------------------------------------
	// LIFE CYCLE
	//-----------------------------------------------------------------------
	/** Starts the dispatcher's thread, named after the dispatcher. */
	void start();

	/** Stops the dispatcher's thread and waits for it to end. */
	void stop();

	//-----------------------------------------------------------------------
	// EVENTS
	//-----------------------------------------------------------------------
	/**
	 * Runs the event's handler once on the dispatcher's thread.
	 * @param event the user event
	 */
	void dispatch(IEmxUserEvent event);

	/**
	 * Runs the alarm's handler on the dispatcher's thread every interval until cancelled.
	 * @param event the alarm event
	 */
	void schedule(IEmxAlarmEvent event);

	/**
	 * Cancels a scheduled alarm.
	 * @param event the alarm event
	 */
	void cancel(IEmxAlarmEvent event);
}
