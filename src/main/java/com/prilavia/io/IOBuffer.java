package com.prilavia.io;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/**
 * A buffer of native memory: a direct ByteBuffer whose address is read, and whose bytes are copied, through sun.misc.Unsafe.
 */
public final class IOBuffer {
	//-----------------------------------------------------------------------
	// NATIVE ACCESS
	//-----------------------------------------------------------------------
	private static final Unsafe unsafe;
	private static final long addressOffset;
	static {
		try {
			final Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			unsafe = (Unsafe) field.get(null);
			addressOffset = unsafe.objectFieldOffset(Buffer.class.getDeclaredField("address"));
		} catch(ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	private ByteBuffer buffer;
	private final int capacity;
	private final long address;
	private boolean noWipe;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	private IOBuffer(final int capacity) {
		this.buffer = ByteBuffer.allocateDirect(capacity);
		this.capacity = capacity;
		this.address = unsafe.getLong(this.buffer, addressOffset);
	}

	/**
	 * @param capacity the size in bytes
	 * @return a new buffer of that size
	 */
	public static IOBuffer create(final int capacity) { return new IOBuffer(capacity); }

	/**
	 * Keeps dispose() from zeroing the bytes.
	 * @return this buffer
	 */
	public final IOBuffer setNoWipe() { this.noWipe = true; return this; }

	//-----------------------------------------------------------------------
	// ACCESSORS
	//-----------------------------------------------------------------------
	/** @return the size in bytes */
	public final int getCapacity() { return this.capacity; }

	/** @return the length in bytes, which is the size */
	public final int getLength() { return this.capacity; }

	/** @return the address of the first byte */
	public final long getNativeAddress() { return this.address; }

	/**
	 * @param offset the first byte of the view
	 * @param length the number of bytes in the view
	 * @return a ByteBuffer view of those bytes
	 */
	public final ByteBuffer getByteBuffer(final int offset, final int length) {
		return this.buffer.duplicate().position(offset).limit(offset + length).slice();
	}

	//-----------------------------------------------------------------------
	// COPY
	//-----------------------------------------------------------------------
	/**
	 * Copies from native memory into this buffer.
	 * @param pos where the bytes go in this buffer
	 * @param address the native address to copy from
	 * @param offset the offset from that address
	 * @param length the number of bytes
	 */
	public final void putFrom(final int pos, final long address, final int offset, final int length) {
		copy(address, offset, this.address, pos, length);
	}

	/**
	 * Copies bytes between native addresses; the ranges may overlap.
	 */
	public static void copy(final long srcAddress, final int srcOffset, final long dstAddress, final int dstOffset, final int length) {
		unsafe.copyMemory(srcAddress + srcOffset, dstAddress + dstOffset, length);
	}

	/**
	 * @param buf the buffer, or null
	 * @param capacity the size needed
	 * @param copy true to carry buf's bytes into a new buffer
	 * @return buf when it holds capacity bytes; else a new buffer of exactly capacity bytes, buf disposed
	 */
	public static IOBuffer ensureCapacity(final IOBuffer buf, final int capacity, final boolean copy) {
		if(buf == null) return create(capacity);
		if(buf.capacity >= capacity) return buf;
		final IOBuffer grown = create(capacity);
		if(copy) copy(buf.address, 0, grown.address, 0, buf.capacity);
		buf.dispose();
		return grown;
	}

	//-----------------------------------------------------------------------
	// DISPOSE
	//-----------------------------------------------------------------------
	/**
	 * Zeroes the bytes unless setNoWipe() was called, then lets the memory go.
	 */
	public final void dispose() {
		if(this.buffer == null) return;
		if(!this.noWipe) unsafe.setMemory(this.address, this.capacity, (byte) 0);
		unsafe.invokeCleaner(this.buffer);
		this.buffer = null;
	}
}
