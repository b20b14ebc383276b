package com.prilavia.emx;

import com.prilavia.io.IOBuffer;

/**
 * A connected end of a network link, which reads and writes.
 */
public interface IEmxNwLnkPeerEndpoint extends IEmxNwLnkEndpoint {
	/**
	 * Receives read data as native memory.
	 */
	interface IDataReceiver {
		/**
		 * @param buffer the native address of the data
		 * @param offset the offset of the data from that address
		 * @param length the number of bytes
		 */
		void onData(long buffer, int offset, int length);
	}

	/** @return true if the endpoint does its IO in native code */
	boolean usingNativeIO();

	/** @return true if reads go through {@link #read(IDataReceiver)} */
	boolean supportReadUsingDataReceiver();

	/** @return true if each write arrives as one read */
	boolean performsDatagramTransfer();

	/**
	 * Reads into length bytes of buf from offset.
	 * @return the number of bytes read; 0 if non-blocking and nothing is there
	 */
	int read(IOBuffer buf, int offset, int length, EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException;

	/** @see #read(IOBuffer, int, int, EmxNwLnkOpWaitCond) */
	int read(IOBuffer buf, int offset, int length) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException;

	/** Reads into buf from offset to its length. */
	int read(IOBuffer buf, int offset, EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException;

	/** Reads into buf from offset to its length. */
	int read(IOBuffer buf, int offset) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException;

	/** Reads and hands the data to the receiver. */
	void read(IDataReceiver receiver) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException;

	/** @return the read ready event or null if not supported */
	IEmxNwReadReadyEvent getReadReadyEvent();

	/**
	 * Writes length bytes of buf from offset.
	 * @return the number of bytes written
	 */
	long write(IOBuffer buf, int offset, int length, EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

	/** @see #write(IOBuffer, int, int, EmxNwLnkOpWaitCond) */
	long write(IOBuffer buf, int offset, int length) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

	/**
	 * Writes the first numBufsToWrite buffers, each from its offset for its length.
	 * @return the number of bytes written
	 */
	long write(IOBuffer[] bufs, int[] offsets, int[] lengths, int numBufsToWrite, EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

	/** @see #write(IOBuffer[], int[], int[], int, EmxNwLnkOpWaitCond) */
	long write(IOBuffer[] bufs, int[] offsets, int[] lengths, int numBufsToWrite) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

	/** @return the write ready event or null if not supported */
	IEmxNwWriteReadyEvent getWriteReadyEvent();
}
