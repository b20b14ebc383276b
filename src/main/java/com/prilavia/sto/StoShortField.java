package com.prilavia.sto;

import java.nio.ByteBuffer;

/**
 * Reads and writes the 2-byte short that heads a serialized field's body.
 */
public final class StoShortField {

  /**
   * Get a short from a buffer. The buffer's position is left unchanged.
   *
   * @param  buffer  The buffer from which the short is to be read.
   * @param  offset  Where to read from.
   *
   * @return The short.
   */
  public static short get(final ByteBuffer buffer, final int offset) {
    return buffer.getShort(offset);
  }

  /**
   * Put a short into a buffer. The buffer's position is left unchanged.
   *
   * @param  buffer  The buffer in which the short must be put.
   * @param  offset  The offset in the buffer at which the short must be put.
   * @param  val     The value.
   */
  public static void put(final ByteBuffer buffer, final int offset, final short val) {
    buffer.putShort(offset, val);
  }
}
