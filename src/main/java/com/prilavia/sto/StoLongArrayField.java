package com.prilavia.sto;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An array of long (64-bit) fields.
 */
public final class StoLongArrayField extends StoVariableLengthField<long[]> {

  private StoLongArrayField(final String name) {
    super(Type.LONG_ARRAY, name);
  }

  private StoLongArrayField(final ByteBuffer buffer, final int bufferOffset) {
    super(buffer, bufferOffset);
  }

  @Override
  protected final int serializedLength(final ByteBuffer buffer, final int offset) {
    return getSerializedLength(buffer, offset);
  }

  @Override
  protected final int serializedLength(final long[] val) {
    return getSerializedLength(val);
  }

  @Override
  protected final void serialize(final ByteBuffer buffer, final int offset, final long[] val) {
    put(buffer, offset, val);
  }

  @Override
  protected final long[] deserialize(final ByteBuffer buffer, final int offset) {
    return get(buffer, offset);
  }

  @Override
  protected final boolean compare(final long[] val1, final long[] val2) {
    // Two null arrays compare equal.
    return Arrays.equals(val1, val2);
  }

  @Override
  protected final long[] clone(final long[] val) {
    // val must be non-null, because its length is read directly.
    return Arrays.copyOf(val, val.length);
  }

  @Override
  protected final String toString(final long[] val) {
    return Arrays.toString(val);
  }

  /**
   * Create a new array of long fields with the specified name.
   *
   * @param  name  A <code>String</code> containing the array name.
   *
   * @return <code>StoLongArrayField</code> representing the array
   *
   */
  public static StoLongArrayField create(final String name) {
    return new StoLongArrayField(name);
  }

  /**
   * Create a new array of long fields.
   *
   * @param  buffer  The buffer containing the binary field data.
   * @param  bufferOffset  The offset in the buffer of the beginning of the field's binary data.
   *
   * @return StoLongArrayField representing the array.
   *
   * @throws  IllegalArgumentException  If the buffer offset is invalid.
   *
   */
  public static StoLongArrayField create(final ByteBuffer buffer, final int bufferOffset) {
    return new StoLongArrayField(buffer, bufferOffset);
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
    // Each element takes 8 bytes, and a negative header counts as empty. For example, a header of
    // 2 gives 2 + 2 * 8 = 18 bytes, and a header of -1 gives 2.
    return 2 + ((len < 0 ? 0 : len) * 8);
  }

  /**
   * Get the length of the serialized field.
   *
   * @param  val  The value for which to deterime the serialized field length.
   *
   * @return Length of the field.
   *
   */
  public static int getSerializedLength(final long[] val) {
    // Null and empty arrays both take just the 2-byte header.
    return 2 + (val != null ? val.length * 8 : 0);
  }

  /**
   * Put a long array into a buffer.
   *
   * @param  buffer  The buffer in which the array must be put.
   * @param  offset  The offset in the buffer at which the array must be put.
   * @param  val     The value.
   *
   */
  public static void put(final ByteBuffer buffer, final int offset, final long[] val) {
    // The header is 0 for null, -1 for an empty array, and otherwise the element count, so a
    // reader can tell null from empty. The count must fit in a short, which allows at most 32767
    // elements.
    StoShortField.put(buffer, offset, (short)(val == null ? 0 : (val.length == 0 ? -1 : val.length)));
    if (val != null) {
      // The long view starts at the buffer's current position, so the position is moved to the
      // body first. The caller's position is restored in finally even if the write throws.
      final int pos = buffer.position();
      try {
        buffer.position(offset + 2).asLongBuffer().put(val);
      } finally {
        buffer.position(pos);
      }
    }
  }

  /**
   * Get a long array from a buffer.
   *
   * @param  buffer  The buffer from which the array is to be read.
   * @param  offset  Where to read from.
   *
   * @return A new long array.
   *
   */
  public static long[] get(final ByteBuffer buffer, final int offset) {
    final short len = StoShortField.get(buffer, offset);
    if (len > 0) {
      final long[] val = new long[len];
      // The view reads from the current position, so the position is moved to the body and then
      // restored afterwards.
      final int pos = buffer.position();
      try {
        buffer.position(offset + 2).asLongBuffer().get(val);
      } finally {
        buffer.position(pos);
      }
      return val;
    } else if (len < 0) {
      return new long[0];
    } else {
      return null;
    }
  }
}
