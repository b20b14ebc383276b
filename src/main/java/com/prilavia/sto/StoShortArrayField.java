package com.prilavia.sto;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An array of <code>short</code> fields.
 */
public final class StoShortArrayField extends StoVariableLengthField<short[]> {

  private StoShortArrayField(final String name) {
    super(Type.SHORT_ARRAY, name);
  }

    private StoShortArrayField(final ByteBuffer buffer, final int bufferOffset) {
    super(buffer, bufferOffset);
  }

  @Override
  protected final int serializedLength(final ByteBuffer buffer, final int offset) {
    return getSerializedLength(buffer, offset);
  }

  @Override
  protected final int serializedLength(final short[] val) {
    return getSerializedLength(val);
  }

  @Override
  protected final void serialize(final ByteBuffer buffer, final int offset, final short[] val) {
    put(buffer, offset, val);
  }

  @Override
  protected final short[] deserialize(final ByteBuffer buffer, final int offset) {
    return get(buffer, offset);
  }

  @Override
  protected final boolean compare(final short[] val1, final short[] val2) {
    // Two null arrays compare equal.
    return Arrays.equals(val1, val2);
  }

  @Override
  protected final short[] clone(final short[] val) {
    // val must be non-null, because its length is read directly.
    return Arrays.copyOf(val, val.length);
  }

  @Override
  protected final String toString(final short[] val) {
    return Arrays.toString(val);
  }

  /**
   * Create a new array of short fields with the specified name.
   *
   * @param  name  A <code>String</code> containing the array name.
   *
   * @return <code>StoShortArrayField</code> representing the array.
   *
   */
  public static StoShortArrayField create(final String name) {
    return new StoShortArrayField(name);
  }

  /**
   * Create a new array of short fields.
   *
   * @param  buffer  The buffer containing the binary field data.
   * @param  bufferOffset  The offset in the buffer of the beginning of the field's binary data.
   *
   * @return StoShortArrayField representing the array.
   *
   * @throws  IllegalArgumentException  If the buffer offset is invalid.
   *
   */
  public static StoShortArrayField create(final ByteBuffer buffer, final int bufferOffset) {
    return new StoShortArrayField(buffer, bufferOffset);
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
    // Each element takes 2 bytes, and a negative header counts as empty. For example, a header of
    // 4 gives 2 + 4 * 2 = 10 bytes, and a header of -1 gives 2.
    return 2 + ((len < 0 ? 0 : len) * 2);
  }

  /**
   * Get the length of the serialized field.
   *
   * @param  val  The value for which to deterime the serialized field length.
   *
   * @return Length of the field.
   *
   */
  public static int getSerializedLength(final short[] val) {
    // Null and empty arrays both take just the 2-byte header.
    return 2 + (val != null ? val.length * 2 : 0);
  }

  /**
   * Put a short array into a buffer.
   *
   * @param  buffer  The buffer in which the array must be put.
   * @param  offset  The offset in the buffer at which the array must be put.
   * @param  val     The value.
   *
   */
  public static void put(final ByteBuffer buffer, final int offset, final short[] val) {
    // The header is 0 for null, -1 for an empty array, and otherwise the element count, so a
    // reader can tell null from empty. The count must fit in a short, which allows at most 32767
    // elements.
    StoShortField.put(buffer, offset, (short)(val == null ? 0 : (val.length == 0 ? -1 : val.length)));
    if (val != null) {
      // The short view starts at the buffer's current position, so the position is moved to the
      // body first. The caller's position is restored in finally even if the write throws.
      final int pos = buffer.position();
      try {
        buffer.position(offset + 2).asShortBuffer().put(val);
      } finally {
        buffer.position(pos);
      }
    }
  }

  /**
   * Get a short array from a buffer.
   *
   * @param  buffer  The buffer from which the array is to be read.
   * @param  offset  Where to read from.
   *
   * @return A new short array.
   *
   */
  public static short[] get(final ByteBuffer buffer, final int offset) {
    final short len = StoShortField.get(buffer, offset);
    if (len > 0) {
      final short[] val = new short[len];
      // The view reads from the current position, so the position is moved to the body and then
      // restored afterwards.
      final int pos = buffer.position();
      try {
        buffer.position(offset + 2).asShortBuffer().get(val);
      } finally {
        buffer.position(pos);
      }
      return val;
    } else if (len < 0) {
      return new short[0];
    } else {
      return null;
    }
  }
}
