package com.prilavia.emx;

import com.prilavia.io.IOBuffer;

/**
 * Convenience class which wraps a read link and write link pep to create a network link.
 */
public final class EmxNwLnk extends EmxObject {

	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	// write
	private final IEmxNwLnkPeerEndpoint writePep;
	private final IEmxNwWriteReadyEvent writeReadyEvent;

	// read
	private final IEmxNwLnkPeerEndpoint readPep;
	private final IEmxNwReadReadyEvent readReadyEvent;
	/**
	 * Fixed at construction from the read pep's capability. It decides which read path read() uses
	 * for the whole life of the link.
	 */
	private final boolean readUsingDataReceiver;
	private final DataReceiver dataReceiver;

	// state
	private IOBuffer readBuffer;
	/**
	 * Offset in readBuffer where newly read bytes land. It equals the count of unconsumed bytes
	 * kept at the start of the buffer from earlier reads.
	 */
	private int readPos;

	/**
	 * Set only for the duration of a read or write call. close() polls these to wait for calls
	 * still in progress. Volatile so close() and the read and write calls, on other threads, see
	 * each other's flags.
	 */
	private volatile boolean reading;
	private volatile boolean writing;
	private volatile boolean closing;
	private volatile boolean closed;

	//-----------------------------------------------------------------------
	// DATA RECEIVER
	//-----------------------------------------------------------------------
	private final class DataReceiver implements IEmxNwLnkPeerEndpoint.IDataReceiver {
		/**
		 * Bytes delivered by the latest onData call. It is reset to 0 before each read, so a read
		 * that gets no callback reports 0.
		 */
		int lengthLastRead;

		final DataReceiver reset() { lengthLastRead = 0; return this; }

		@Override
		public final void onData(final long buffer, final int offset, final int length) {
			// Growing may replace the buffer, so the field is reassigned and callers must fetch
			// getReadBuffer() again after read(). Example: readPos 100 and length 8192 need
			// capacity 8292.
			readBuffer = IOBuffer.ensureCapacity(readBuffer, readPos+length, true);
			// The new data goes in at readPos, after the kept bytes, so those stay in front of it.
			readBuffer.putFrom(readPos, buffer, offset, length);
			lengthLastRead = length;
		}
	}

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	EmxNwLnk(final IEmxNwLnkPeerEndpoint writePep, final IEmxNwLnkPeerEndpoint readPep) {
		if(writePep == null) throw new IllegalArgumentException("write link cannot be null");
		if(readPep == null) throw new IllegalArgumentException("read link cannot be null");

		// save + extract events
		this.writePep = writePep;
		this.writeReadyEvent = writePep.getWriteReadyEvent();
		// When a pep provides a ready event, the event gets this link as its attachment so a
		// handler can reach the link. A null event is kept and returned as null by its getter.
		if(this.writeReadyEvent != null) this.writeReadyEvent.setAttachment(this);

		this.readPep = readPep;
		this.readReadyEvent = readPep.getReadReadyEvent();
		if(this.readReadyEvent != null) this.readReadyEvent.setAttachment(this);

		// create datareceiver if required
		this.readUsingDataReceiver = this.readPep.supportReadUsingDataReceiver();
		this.dataReceiver = this.readUsingDataReceiver? new DataReceiver() : null;
	}

	//-----------------------------------------------------------------------
	// READ ACCESSORS
	//-----------------------------------------------------------------------
	/**
	 * Setter for read buffers - typically used at the point where the link is being prepared for a read loop. All reads use this buffer.
	 * @param buffer the new read buffer
	 * @param pos the position at which to read from the buffer
	 */
	public final void setReadBuffer(final IOBuffer buffer, final int pos) {
		this.readBuffer = buffer;
		this.readPos = pos;
	}

	/**
	 * Getter for the link's read buffer
	 * @return the read buffer
	 */
	public final IOBuffer getReadBuffer() { return this.readBuffer; }

	/**
	 * Getter for the read buffer's read position.
	 * @return the read buffer's read position
	 */
	public final int getReadPos() { return this.readPos; }

	//-----------------------------------------------------------------------
	// READ
	//-----------------------------------------------------------------------
	/**
	 * Configures the link for blocking reads.
	 * @param val true if the reads should be blocking, false otherwise
	 * @throws EEmxException on failure
	 */
	public final void configureBlockingRead(final boolean val) throws EEmxException {
		if(this.closing || this.closed) throw new IllegalStateException("link is " + (this.closing? "closing" : "closed"));
		else this.readPep.configureBlocking(val);
	}

	/**
	 * Reads data from the link. If blocking is false then a result of 0 indicates no data was available. Implementations should ensure a read event will be
	 * generated to trigger another read when data becomes available.
	 * @return the number of bytes read; 0 if non blocked no data is available; -1 if the end of stream has been reached
	 * @throws EEmxException on failure
	 */
	public final int read() throws EEmxException {
		if(this.closing || this.closed) throw new IllegalStateException("link is " + (this.closing? "closing" : "closed"));
		else {
			// Cleared in the finally even when the read throws, so close() does not wait out its
			// timeout after a failed read.
			this.reading = true;
			try {
				if(this.readUsingDataReceiver) {
					this.readPep.read(this.dataReceiver.reset());
					// Only the newly received length is returned. The caller adds readPos to get
					// the buffered total.
					return this.dataReceiver.lengthLastRead;
				} else
					return this.readPep.read(this.readBuffer, this.readPos);
			} finally {
				this.reading = false;
			}
		}
	}
	/**
	 * @return the {@link IEmxNwReadReadyEvent} for this link or null if not supported
	 */
	public final IEmxNwReadReadyEvent getReadReadyEvent() { return this.readReadyEvent; }

	//-----------------------------------------------------------------------
	// WRITE
	//-----------------------------------------------------------------------
	/**
	 * Configures the link for blocking writes.
	 * @param val true if the writes should be blocking, false otherwise
	 * @throws EEmxException on failure
	 */
	public final void configureBlockingWrite(final boolean val) throws EEmxException {
		if(this.closing || this.closed) throw new IllegalStateException("link is " + (this.closing? "closing" : "closed"));
		else this.writePep.configureBlocking(val);
	}

	/**
	 * @return true if the write pep is using native IO
	 */
	public final boolean usingNativeIOForWrite() { return this.writePep.usingNativeIO(); }

	/**
	 * @return true if the read pep is using native IO
	 */
	public final boolean usingNativeIOForRead() { return this.readPep.usingNativeIO(); }

	/**
	 * Writes data to the link. If nonblocked mode is not configured then the writer should consider whether to block until the link becomes ready.
	 * In non blocking mode a write length of 0 indicates a blocked condition and implementations should ensure a write event will be
	 * generated to trigger another write when the underlying pep becomes ready.
	 * @param buffer the buffer to write
	 * @param offset the offset from which to write the data
	 * @param length the length of the data to send
	 * @return the number of bytes written
	 * @throws EEmxException on failure
	 */
	public final long write(final IOBuffer buffer, final int offset, final int length) throws EEmxException {
		if(this.closing || this.closed) throw new IllegalStateException("link is " + (this.closing? "closing" : "closed"));
		else {
			this.writing = true;
			try {
				return this.writePep.write(buffer, offset, length);
			} finally {
				this.writing = false;
			}
		}
	}

	/** @see IEmxNwLnkPeerEndpoint#write(com.prilavia.io.IOBuffer[], int[], int[], int) */
	public final long write(final IOBuffer[] buffers, final int[] offsets, final int[] lengths, final int count) throws EEmxException {
		if(this.closing || this.closed) throw new IllegalStateException("link is " + (this.closing? "closing" : "closed"));
		else {
			this.writing = true;
			try {
				return this.writePep.write(buffers, offsets, lengths, count);
			} finally {
				this.writing = false;
			}
		}
	}

	/**
	 * @return the {@link IEmxNwWriteReadyEvent} for this link or null if not supported
	 */
	public final IEmxNwWriteReadyEvent getWriteReadyEvent() { return this.writeReadyEvent; }

	//-----------------------------------------------------------------------
	// CLOSE
	//-----------------------------------------------------------------------
	/**
	 * Closes the link and disposes of its read buffer
	 * @throws EEmxException on failure while closing
	 */
	public final void close() throws EEmxException {
		// A second call while closing, or after closing, does nothing. If close fails or times
		// out, closed stays false and closing is reset, so close() can be called again.
		if(!this.closing && !this.closed) {
			this.closing = true;
			try {
				// The peps are closed first so that a read or write blocked in them can return
				// before the wait below.
				try {
					this.readPep.close();
				} finally {
					this.writePep.close();
				}
				// wait up to 5 seconds for in progress reads / writes to terminate
				final long ts = System.currentTimeMillis();
				// Polls every 100 ms for up to 5000 ms, about 50 checks. Interrupts during the
				// sleep are ignored.
				while((this.reading || this.writing) && System.currentTimeMillis()-ts < 5000) {
					try { Thread.sleep(100); } catch(InterruptedException e) {}
				}
				if(this.reading|this.writing) throw new EEmxTimeoutException("timed out waiting for underlying read/write to terminate");
				else {
					// The read buffer is disposed only once no read is in progress, since a read
					// may still be writing into it.
					if(this.readBuffer != null) this.readBuffer.dispose();
					this.closed = true;
				}
			} finally {
				this.closing = false;
			}
		}
	}
}
