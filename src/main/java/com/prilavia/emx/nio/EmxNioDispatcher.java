package com.prilavia.emx.nio;

import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EmxObject;
import com.prilavia.emx.IEmxAlarmEvent;
import com.prilavia.emx.IEmxDispatcher;
import com.prilavia.emx.IEmxEventHandler;
import com.prilavia.emx.IEmxUserEvent;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlThrowable;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A dispatcher that runs a Selector loop on a thread of its own: it selects until the next alarm is due and is woken by
 * dispatch, schedule, cancel and stop.
 */
public final class EmxNioDispatcher extends EmxObject implements IEmxDispatcher, Runnable {
	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	private final String name;
	private final Selector selector;
	private final ConcurrentLinkedQueue<EmxNioUserEvent> userEvents = new ConcurrentLinkedQueue<EmxNioUserEvent>();
	/** The scheduled alarms; guarded by itself. */
	private final ArrayList<EmxNioAlarmEvent> alarms = new ArrayList<EmxNioAlarmEvent>();
	private Thread thread;
	private volatile boolean stopped;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	/**
	 * @param name the dispatcher's name, given to its thread
	 * @param params the dispatcher parameters (none are read)
	 * @throws EEmxException when the selector cannot be opened
	 */
	public EmxNioDispatcher(final String name, final IEmxDispatcher.Params params) throws EEmxException {
		this.name = name;
		try {
			this.selector = Selector.open();
		} catch(IOException e) {
			throw new EEmxException(e);
		}
	}

	//-----------------------------------------------------------------------
	// LIFE CYCLE
	//-----------------------------------------------------------------------
	@Override
	public final synchronized void start() {
		this.thread = new Thread(this, this.name);
		this.thread.start();
	}

	@Override
	public final void stop() {
		this.stopped = true;
		this.selector.wakeup();
		final Thread thread;
		synchronized(this) { thread = this.thread; }
		if(thread == null) {
			try { this.selector.close(); } catch(IOException ignore) { }
		} else if(thread != Thread.currentThread()) {
			while(true) {
				try { thread.join(); break; }
				catch(InterruptedException ignore) { }
			}
		}
	}

	//-----------------------------------------------------------------------
	// EVENTS
	//-----------------------------------------------------------------------
	@Override
	public final void dispatch(final IEmxUserEvent event) {
		this.userEvents.add((EmxNioUserEvent) event);
		this.selector.wakeup();
	}

	@Override
	public final void schedule(final IEmxAlarmEvent event) {
		final EmxNioAlarmEvent alarm = (EmxNioAlarmEvent) event;
		synchronized(this.alarms) {
			alarm.due = System.currentTimeMillis() + alarm.interval;
			if(!this.alarms.contains(alarm)) this.alarms.add(alarm);
		}
		this.selector.wakeup();
	}

	@Override
	public final void cancel(final IEmxAlarmEvent event) {
		synchronized(this.alarms) { this.alarms.remove(event); }
		this.selector.wakeup();
	}

	//-----------------------------------------------------------------------
	// RUN
	//-----------------------------------------------------------------------
	private final void fire(final IEmxEventHandler handler, final Object event) {
		try {
			handler.onEvent(this, event);
		} catch(Throwable e) {
			this.tracer.log(UtlThrowable.prepareStackTrace(e), Tracer.Level.SEVERE);
		}
	}

	@Override
	public final void run() {
		try {
			while(!this.stopped) {
				// select until the next alarm is due (0 waits for a wakeup)
				long timeout = 0;
				synchronized(this.alarms) {
					final long now = System.currentTimeMillis();
					for(final EmxNioAlarmEvent alarm : this.alarms) {
						final long wait = Math.max(1, alarm.due - now);
						if(timeout == 0 || wait < timeout) timeout = wait;
					}
				}
				this.selector.select(timeout);
				this.selector.selectedKeys().clear();

				// user events
				EmxNioUserEvent userEvent;
				while(!this.stopped && (userEvent = this.userEvents.poll()) != null) fire(userEvent.handler, userEvent);

				// due alarms
				final ArrayList<EmxNioAlarmEvent> due = new ArrayList<EmxNioAlarmEvent>();
				synchronized(this.alarms) {
					final long now = System.currentTimeMillis();
					for(final EmxNioAlarmEvent alarm : this.alarms) {
						if(alarm.due <= now) {
							alarm.due = now + alarm.interval;
							due.add(alarm);
						}
					}
				}
				// an alarm cancelled by an earlier handler of this round does not fire
				for(final EmxNioAlarmEvent alarm : due) {
					final boolean scheduled;
					synchronized(this.alarms) { scheduled = this.alarms.contains(alarm); }
					if(scheduled && !this.stopped) fire(alarm.handler, alarm);
				}
			}
		} catch(IOException e) {
			this.tracer.log(UtlThrowable.prepareStackTrace(e), Tracer.Level.SEVERE);
		} finally {
			try { this.selector.close(); } catch(IOException ignore) { }
		}
	}
}
