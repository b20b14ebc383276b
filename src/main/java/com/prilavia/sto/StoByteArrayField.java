package com.prilavia.sto;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An array of bytes.
 */
public final class StoByteArrayField extends StoVariableLengthField<byte[]> {

  private StoByteArrayField(final String name) {
    super(Type.BYTE_ARRAY, name);
  }

  private StoByteArrayField(final ByteBuffer buffer, final int bufferOffset) {
    super(buffer, bufferOffset);
  }

  @Override
  protected final int serializedLength(final ByteBuffer buffer, final int offset) {
    return getSerializedLength(buffer, offset);
  }

  @Override
  protected final int serializedLength(final byte[] val) {
    return getSerializedLength(val);
  }

  @Override
  protected final void serialize(final ByteBuffer buffer, final int offset, final byte[] val) {
    put(buffer, offset, val);
  }

  @Override
  protected final byte[] deserialize(final ByteBuffer buffer, final int offset) {
    return get(buffer, offset);
  }

  @Override
  protected final boolean compare(final byte[] val1, final byte[] val2) {
    // Two null arrays compare equal.
    return Arrays.equals(val1, val2);
  }

  @Override
  protected final byte[] clone(final byte[] val) {
    // val must be non-null, because its length is read directly.
    return Arrays.copyOf(val, val.length);
  }

  @Override
  protected final String toString(final byte[] val) {
    return Arrays.toString(val);
  }

  /**
   * Create a new <code>StoByteArrayField</code> with the specified name.
   *
   * @param  name  A <code>String</code> containing the field name.
   *
   * @return <code>StoByteArrayField</code> representing the field.
   *
   */
  public static StoByteArrayField create(final String name) {
    return new StoByteArrayField(name);
  }

  /**
   * Create a new <code>StoByteArrayField</code> with the specified name.
   *
   * @param  buffer  A <code>ByteBuffer</code> containing binary data at which the type represents.
   * @param  bufferOffset  Position at which the field data begins in the buffer.
   *
   * @return <code>StoByteArrayField</code> representing the field
   *
   * @throws  IllegalArgumentException  If the buffer offset is invalid.
   *
   */
  public static StoByteArrayField create(final ByteBuffer buffer, final int bufferOffset) {
    return new StoByteArrayField(buffer, bufferOffset);
  }

  /**
   * Get the length of the serialized field.
   *
   * @param  buffer  A <code>ByteBuffer</code> containing a serialized field.
   * @param  offset  The position in the buffer at which the serialized field exists.
   *
   * @return Length of the field.
   *
   */
  public static int getSerializedLength(final ByteBuffer buffer, final int offset) {
    final short len = StoShortField.get(buffer, offset);
    // A negative header marks an empty array and adds no body bytes. For example, a header of 4
    // gives 2 + 4 = 6 bytes, and a header of -1 gives 2.
    return 2 + ((len < 0 ? 0 : len) * 1);
  }

  /**
   * Get the length of the serialized field.
   *
   * @param  val  The value for which to determine the serialized length.
   *
   * @return Length of the field.
   *
   */
  public static int getSerializedLength(final byte[] val) {
    // Null and empty arrays both take just the 2-byte header.
    return 2 + (val != null ? val.length * 1 : 0);
  }

  /**
   * Put a byte array in the buffer.
   *
   * @param  buffer  The buffer into which the byte array must be put.
   * @param  offset  The offset in the buffer at which the byte array must be put.
   * @param  val     The value.
   *
   */
  public static void put(final ByteBuffer buffer, final int offset, final byte[] val) {
    // The header is 0 for null, -1 for an empty array, and otherwise the byte count, so a reader
    // can tell null from empty. The count must fit in a short, which allows at most 32767 bytes.
    StoShortField.put(buffer, offset, (short)(val == null ? 0 : (val.length == 0 ? -1 : val.length)));
    if (val != null) {
      // The bulk put moves the position. It is saved here so the finally block restores the
      // caller's position even if the put throws.
      final int pos = buffer.position();
      try {
        buffer.position(offset + 2).put(val);
      } finally {
        buffer.position(pos);
      }
    }
  }

  /**
   * Get a byte array from a buffer.
   *
   * @param  buffer  The buffer from which the array is to be read.
   * @param  offset  Where to read from.
   *
   * @return A new byte array.
   *
   */
  public static byte[] get(final ByteBuffer buffer, final int offset) {
    final short len = StoShortField.get(buffer, offset);
    if (len > 0) {
      final byte[] val = new byte[len];
      // The bulk get moves the position, so it is put back in the finally block.
      final int pos = buffer.position();
      try {
        buffer.position(offset + 2).get(val);
      } finally {
        buffer.position(pos);
      }
      return val;
    } else if (len < 0) {
      return new byte[0];
    } else {
      return null;
    }
  }
}
