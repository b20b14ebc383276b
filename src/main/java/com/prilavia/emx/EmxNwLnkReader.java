package com.prilavia.emx;

import com.prilavia.io.IOBuffer;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base for link reader implementations. Provides a common base for dispatching read data. 
 */
public abstract class EmxNwLnkReader extends EmxObject implements Runnable {

	//-----------------------------------------------------------------------
	// CALLBACK
	//-----------------------------------------------------------------------
	public interface Callback {
		/**
		 * Callback made when data is received
		 *
		 * @param link the link over which the data was received
		 * @param buffer the buffer to receive received data
		 * @param length the length (number of bytes) of data in the buffer
		 * @return the number of bytes consumed.
		 */
		int handleReadData(final EmxNwLnk link, final IOBuffer buffer, final int length);

		/**
		 * Callback made when a link is closed
		 * @param link the link that was closed
		 */
		void handleLinkClosure(final EmxNwLnk link);

		/**
		 * Callback made when a link fails
		 * @param link the link that failed
		 * @param error a throwable describing the failure
		 */
		void handleLinkFailure(final EmxNwLnk link, final Throwable error);
	}

	//-----------------------------------------------------------------------
	// CONSTANTS
	//-----------------------------------------------------------------------
	public static final int INBUF_SIZE_DEFAULT = 8192;
	/**
	 * 131072 bytes is sixteen times the default 8192, that is, four doublings.
	 */
	public static final int MAXINBUF_SIZE_DEFAULT = 131072;

	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	private int inbufSize;
	private int maxInbufSize;
	protected final AtomicReference<Thread> runner;
	protected final Callback cb;
	/**
	 * Volatile so the run loop on the reader thread sees a stop() made from another thread.
	 */
	protected volatile boolean stopped = false;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	protected EmxNwLnkReader(final Callback cb) {
		if(cb == null) throw new IllegalArgumentException("callback cannot be null");
		this.cb = cb;
		this.runner = new AtomicReference<Thread>();
		this.inbufSize = INBUF_SIZE_DEFAULT;
		this.maxInbufSize = MAXINBUF_SIZE_DEFAULT;
	}

	//-----------------------------------------------------------------------
	// ABSTRACT
	//-----------------------------------------------------------------------
	/**
	 * Base implementation should prepare for entering the doRun method.
	 */
	protected abstract void doRunPrepare();

	/**
	 * Base implemement the core run logic
	 */
	protected abstract void doRun();

	/**
	 * Base implementations should interrupt any blocked reads
	 */
	protected abstract void doUnblock();

	//-----------------------------------------------------------------------
	// PROTECTED
	//-----------------------------------------------------------------------
	/**
	 * Helper which reads and dispatches available link content.
	 * @param link the link on which to check for the availability of content
	 * @return true if content was read and dispatched - false otherwise
	 */
	protected final boolean readAndDispatch(final EmxNwLnk link) throws EEmxException {
		// Get (or create ) read buffer and read into it
		// according to the sub-class behaviour (blocking/non-blocking).
		IOBuffer readBuffer = link.getReadBuffer();
		// The buffer is created lazily on the first read and starts at position 0.
		if(readBuffer == null) link.setReadBuffer(readBuffer = IOBuffer.create(this.inbufSize).setNoWipe(), 0);
		// Bytes left unconsumed by the previous dispatch. New data is read in after them.
		int readPos = link.getReadPos();

		// read (NOTE: -1 is EOF, 0 is nonblocked condition)
		final int bytesRead;
		// Both 0 (nothing available) and -1 (end of stream) return false, so callers cannot tell
		// them apart here.
		if((bytesRead = link.read()) > 0) {
			// hand the buffer up, get the size of any not processed data
			int length = readPos + bytesRead;
			// Fetched again because the read may have replaced the buffer while growing it.
			readBuffer = link.getReadBuffer();
			final int used = this.cb.handleReadData(link, readBuffer, length);
			final int remaining = length-used;

			// if we've had to read the maximum number of bytes supported by the buffer, then increase its size if possible and continue reading
			if(length == this.inbufSize && (used == 0 || this.inbufSize < this.maxInbufSize)) {
				// essentially we copy the buffer as part of growing it
				readBuffer = IOBuffer.ensureCapacity(readBuffer, this.inbufSize *= 2, true);
			}

			// if there is a remainder, store at start of the inputbuffer for later processing
			if(remaining > 0) {
				// Moves the unconsumed tail to the front. Example: length 600 and used 450 move
				// 150 bytes from offset 450 to 0, and the next read lands at 150.
				IOBuffer.copy(readBuffer.getNativeAddress(), used, readBuffer.getNativeAddress(), 0, remaining);
			}
			// The remainder becomes the next read position, which is 0 when the callback consumed
			// everything.
			link.setReadBuffer(readBuffer, remaining);
			return true;
		}
		else return false;
	}

	//-----------------------------------------------------------------------
	// ACCESSORS
	//-----------------------------------------------------------------------
	/**
	 * Setter for the size of the buffer that is used to read input from a channel.
	 *
	 * @param val the new inputbuffer size (defaults to 8192)
	 * @return this object
	 */
	public final EmxNwLnkReader setInbufSize(final int val) { this.inbufSize = val; return this; }

	/**
	 * Getter for the inbuffer size (defaults to 8192)
	 * @return the inbuffer size
	 */
	public final int getInbufSize() { return this.inbufSize; }

	/**
	 * Setter for the maximum size that the inbuffer is allowed to grow to. When the buffer is not large enough to hold data from a read then it is increased
	 * up to this specified maximum
	 *
	 * @param val the new maximum inbuffer size (defaults to 131072)
	 * @return this object
	 */
	public final EmxNwLnkReader setMaxInbufSize(final int val) { this.maxInbufSize = val; return this; }

	/**
	 * Getter for the maximum size that the inbuffer is allowed to grow to.
	 *
	 * @return the maximum size to which the inbuffer is allowed to grow to
	 */
	public final int getMaxInbufSize() { return this.maxInbufSize; }

	//-----------------------------------------------------------------------
	// RUN
	//-----------------------------------------------------------------------	
	/** Blocks until the reader is running */
	public final void waitForStart() {
		// Pairs with notifyAll in run(). Interrupts while waiting are ignored.
		synchronized(this.runner) {
			while(this.runner.get() == null) {
				try { this.runner.wait(); break; }
				catch(InterruptedException e) { }
			}
		}
	}
	
	/**
	 * doRunPrepare runs before the thread is published. A stop() during it finds no runner and
	 * neither unblocks nor joins.
	 */
	@Override
	public final void run() {
		// prepare to run
		doRunPrepare();
		
		// Publishing and notifying under the same lock keeps a waiter from missing the start.
		synchronized(this.runner) {
			// save our reference
			this.runner.set(Thread.currentThread());
			this.runner.notifyAll();
		}
		
		try {
			// The runner is cleared on exit, so a later stop() neither unblocks nor joins.
			doRun();
		} finally { this.runner.set(null); }
	}

	//-----------------------------------------------------------------------
	// STOP/CLOSE
	//-----------------------------------------------------------------------
	public final void stop() {
		if(!this.stopped) {
			this.stopped = true;
			final Thread runner = this.runner.get();
			// From the reader's own thread, stop() only sets the flag, since a thread joining
			// itself never returns. From any other thread it unblocks the read and waits for the
			// runner to exit, ignoring interrupts.
			if(runner != null && runner != Thread.currentThread()) {
				doUnblock();
				while(true) {
					try { runner.join(); break; }
					catch(InterruptedException ignore) { }
				}
			}
		}
	}
}
