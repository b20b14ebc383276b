/*
 * Reads and writes a connected SocketChannel through views of IOBuffers, turning IO errors into
 * EEmxNwLnkOpFailedException and end of stream into EEmxNwLnkClosedGracefullyException. The
 * buffer-based read and write overloads all funnel into one read and one gathering write that
 * check the closed flag first, so use after close fails with an invalid-state exception. The wait
 * condition is passed along but never read, and no ready events or data-receiver reads are
 * offered, as the capability methods report.
 */
package com.prilavia.emx.nio.tcp;

import com.prilavia.emx.EEmxInvalidStateException;
import com.prilavia.emx.EEmxNwLnkClosedGracefullyException;
import com.prilavia.emx.EEmxNwLnkOpFailedException;
import com.prilavia.emx.EmxNwLnkOpWaitCond;
import com.prilavia.emx.EmxObject;
import com.prilavia.emx.IEmxNwLnkPeerEndpoint;
import com.prilavia.emx.IEmxNwReadReadyEvent;
import com.prilavia.emx.IEmxNwWriteReadyEvent;
import com.prilavia.io.IOBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Peer end of a TCP network link over a connected java.nio SocketChannel, built by both a client connect and a server
 * accept.
 */
public final class EmxNioTcpNwLnkPeerEndpoint extends EmxObject implements IEmxNwLnkPeerEndpoint {
	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	private final SocketChannel channel;
	/**
	 * Set once by close and checked by the read, write and mode calls through checkOpen.
	 */
	private boolean closed = false;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	EmxNioTcpNwLnkPeerEndpoint(final SocketChannel channel) {
		this.channel = channel;
	}

	//-----------------------------------------------------------------------
	// PRIVATE
	//-----------------------------------------------------------------------
	private final void checkOpen(final String op) throws EEmxInvalidStateException {
		if(this.closed) throw new EEmxInvalidStateException(op, "closed");
	}

	//-----------------------------------------------------------------------
	// BLOCKING
	//-----------------------------------------------------------------------
	@Override
	public final void configureBlocking(final boolean blocking) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		checkOpen("configureBlocking");
		try {
			this.channel.configureBlocking(blocking);
		} catch(IOException e) {
			throw new EEmxNwLnkOpFailedException(e);
		}
	}

	@Override
	public final boolean isBlocking() throws EEmxInvalidStateException {
		checkOpen("isBlocking");
		return this.channel.isBlocking();
	}

	@Override
	public final boolean usingNativeIO() { return false; }

	@Override
	public final boolean supportReadUsingDataReceiver() { return false; }

	@Override
	public final boolean performsDatagramTransfer() { return false; }

	//-----------------------------------------------------------------------
	// READ
	//-----------------------------------------------------------------------
	@Override
	public final int read(final IOBuffer buf, final int offset, final int length, final EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException {
		checkOpen("read");
		final int n;
		try {
			// The view covers length bytes from offset; in non-blocking mode the result can be 0
			// when nothing has arrived.
			n = this.channel.read(buf.getByteBuffer(offset, length));
		} catch(IOException e) {
			throw new EEmxNwLnkOpFailedException(e);
		}
		// The channel returns -1 at end of stream, which is reported as a graceful close by the
		// peer rather than as a count.
		if(n < 0) throw new EEmxNwLnkClosedGracefullyException();
		return n;
	}

	@Override
	public final int read(final IOBuffer buf, final int offset, final int length) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException {
		return read(buf, offset, length, null/*waitCond*/);
	}

	@Override
	public final int read(final IOBuffer buf, final int offset, final EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException {
		// The length runs to the buffer's end: a buffer of length 100 read from offset 20 takes at
		// most 80 bytes.
		return read(buf, offset, buf.getLength() - offset, waitCond);
	}

	@Override
	public final int read(final IOBuffer buf, final int offset) throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException {
		return read(buf, offset, buf.getLength() - offset, null/*waitCond*/);
	}

	@Override
	public final void read(final IDataReceiver receiver) {
		// Matches supportReadUsingDataReceiver returning false; callers must use the IOBuffer
		// reads.
		throw new UnsupportedOperationException();
	}

	@Override
	public final IEmxNwReadReadyEvent getReadReadyEvent() { return null; }

	//-----------------------------------------------------------------------
	// WRITE
	//-----------------------------------------------------------------------
	@Override
	public final long write(final IOBuffer buf, final int offset, final int length, final EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		// A single buffer goes through the gathering write as a one-element array, so both forms
		// share the blocking loop.
		return write(new IOBuffer[] { buf }, new int[] { offset }, new int[] { length }, 1, waitCond);
	}

	@Override
	public final long write(final IOBuffer buf, final int offset, final int length) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		return write(buf, offset, length, null/*waitCond*/);
	}

	@Override
	public final long write(final IOBuffer[] bufs, final int[] offsets, final int[] lengths, final int numBufsToWrite, final EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		checkOpen("write");
		final ByteBuffer[] views = new ByteBuffer[numBufsToWrite];
		long total = 0;
		// total is the sum of the requested lengths, used below to tell when a blocking write is
		// done.
		for(int i = 0; i < numBufsToWrite; i++) {
			views[i] = bufs[i].getByteBuffer(offsets[i], lengths[i]);
			total += lengths[i];
		}
		// Each channel write advances the views' positions, so a repeat continues where the last
		// stopped: for buffers of 10 and 6 bytes, total is 16, and a first write of 12 is followed
		// by one of 4. In non-blocking mode the first count is returned as is, possibly less than
		// total or 0.
		try {
			// blocking mode sends all, non-blocking mode what fits now
			long written = this.channel.write(views);
			while(this.channel.isBlocking() && written < total) written += this.channel.write(views);
			return written;
		} catch(IOException e) {
			throw new EEmxNwLnkOpFailedException(e);
		}
	}

	@Override
	public final long write(final IOBuffer[] bufs, final int[] offsets, final int[] lengths, final int numBufsToWrite) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		return write(bufs, offsets, lengths, numBufsToWrite, null/*waitCond*/);
	}

	@Override
	public final IEmxNwWriteReadyEvent getWriteReadyEvent() { return null; }

	//-----------------------------------------------------------------------
	// CLOSE
	//-----------------------------------------------------------------------
	@Override
	public final void close() throws EEmxNwLnkOpFailedException {
		if(this.closed) return;
		// Set before closing the channel, so a failing close still leaves later calls rejected as
		// closed, and a second close returns at once.
		this.closed = true;
		try {
			this.channel.close();
		} catch(IOException e) {
			throw new EEmxNwLnkOpFailedException(e);
		}
	}
}
