package com.prilavia.emx;

import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlThrowable;

/**
 * A convenience link reader which performs dedicated blocking reads on a link and dispatches the received data using the provided callback.
 */
public final class EmxNwLnkBlockingReader extends EmxNwLnkReader {

	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	private final EmxNwLnk link;
	/**
	 * True configures non-blocking reads that are retried in a busy loop. False blocks inside the
	 * read.
	 */
	private final boolean spinRead;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	private EmxNwLnkBlockingReader(final EmxNwLnk link, final EmxNwLnkReader.Callback cb, final boolean spinRead) throws EEmxException {
		super(cb);
		if(link == null) throw new IllegalArgumentException("link cannot be null");
		this.link = link;
		this.spinRead = spinRead;
		link.configureBlockingRead(!spinRead);
	}
	
	/**
	 * Creates an EMX link reader with the provided data handling callback
	 * @param link the link
	 * @param cb the reader callback that receives data
	 * @param spinRead true to spin on non blocking reads, false for blocking reads
	 * @return the blocking reader
	 * @throws EEmxException on failure
	 */
	public final static EmxNwLnkBlockingReader create(final EmxNwLnk link, final EmxNwLnkReader.Callback cb, final boolean spinRead) throws EEmxException {
		return new EmxNwLnkBlockingReader(link, cb, spinRead);
	}

	/**
	 * Creates an EMX link reader with the provided data handling callback
	 * @param link the link
	 * @param cb the reader callback that receives data
	 * @return the blocking reader
	 * @throws EEmxException on failure
	 */
	public final static EmxNwLnkBlockingReader create(final EmxNwLnk link, final EmxNwLnkReader.Callback cb) throws EEmxException {
		return create(link, cb, false);
	}

	//-----------------------------------------------------------------------
	// CORE
	//-----------------------------------------------------------------------
	@Override
	protected final void doRunPrepare() { }		

	@Override
	protected final void doRun() {
		// read until stopped or the link fails
		while(!this.stopped) {				
			try  {						
				// A blocking read must deliver data, so a false result (0 or -1) ends the loop as
				// a failure. With spinRead, a false result just retries.
				if(readAndDispatch(this.link) || this.spinRead) continue;
				else throw new InternalError("nothing was read for a blocking read!");
			} catch(Throwable e) {
				// A graceful close is reported even after stop(). Other errors are reported only
				// before it.
				if(e instanceof EEmxNwLnkClosedGracefullyException) {
					this.cb.handleLinkClosure(this.link);
				} else if(!this.stopped) {
					this.tracer.log(UtlThrowable.prepareStackTrace(e), Tracer.Level.SEVERE);
					this.cb.handleLinkFailure(this.link, e);
				}
				break;
			}
		}			
	}

	@Override
	protected final void doUnblock() {
		// Called by stop() after it has seen a runner thread, which may have exited since.
		final Thread runner = this.runner.get();
		if(runner != null) runner.interrupt();
	}
}
