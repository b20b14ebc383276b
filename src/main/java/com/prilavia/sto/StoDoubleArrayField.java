package com.prilavia.sto;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An array of <code>double</code> fields.
 */
public final class StoDoubleArrayField extends StoVariableLengthField<double[]> {

  private StoDoubleArrayField(final String name) {
    super(Type.DOUBLE_ARRAY, name);
  }

  private StoDoubleArrayField(final ByteBuffer buffer, final int bufferOffset) {
    super(buffer, bufferOffset);
  }

  @Override
  protected final int serializedLength(final ByteBuffer buffer, final int offset) {
    return getSerializedLength(buffer, offset);
  }

  @Override
  protected final int serializedLength(final double[] val) {
    return getSerializedLength(val);
  }

  @Override
  protected final void serialize(final ByteBuffer buffer, final int offset, final double[] val) {
    put(buffer, offset, val);
  }

  @Override
  protected final double[] deserialize(final ByteBuffer buffer, final int offset) {
    return get(buffer, offset);
  }

  @Override
  protected final boolean compare(final double[] val1, final double[] val2) {
    // Arrays.equals compares doubles by bit pattern, so NaN equals NaN and 0.0 differs from -0.0.
    return Arrays.equals(val1, val2);
  }

  @Override
  protected final double[] clone(final double[] val) {
    // val must be non-null, because its length is read directly.
    return Arrays.copyOf(val, val.length);
  }

  @Override
  protected final String toString(final double[] val) {
    return Arrays.toString(val);
  }

  /**
   * Create a new array of double fields with the specified name.
   *
   * @param  name  A <code>String</code> containing the field name.
   *
   * @return <code>StoDoubleArrayField</code> representing the array.
   *
   */
  public static StoDoubleArrayField create(final String name) {
    return new StoDoubleArrayField(name);
  }

  /**
   * Create a new array of double fields.
   *
   * @param  buffer  The buffer containing the binary field data.
   * @param  bufferOffset  The offset in the buffer of the beginning of the field's binary data.
   *
   * @return <code>StoDoubleArrayField</code> representing the field.
   *
   * @throws  IllegalArgumentException  If the buffer offset is invalid.
   *
   */
  public static StoDoubleArrayField create(final ByteBuffer buffer, final int bufferOffset) {
    return new StoDoubleArrayField(buffer, bufferOffset);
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
    // 3 gives 2 + 3 * 8 = 26 bytes, and a header of -1 gives 2.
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
  public static int getSerializedLength(final double[] val) {
    // Null and empty arrays both take just the 2-byte header.
    return 2 + (val != null ? val.length * 8 : 0);
  }

  /**
   * Put an array of doubles into a buffer.
   *
   * @param buffer   The buffer in which the array must be put.
   * @param offset  The offset in the buffer at which the array must be put.
   * @param val     The value.
   */
  public static void put(final ByteBuffer buffer, final int offset, final double[] val) {
    // The header is 0 for null, -1 for an empty array, and otherwise the element count, so a
    // reader can tell null from empty. The count must fit in a short, which allows at most 32767
    // elements.
    StoShortField.put(buffer, offset, (short)(val == null ? 0 : (val.length == 0 ? -1 : val.length)));
    if (val != null) {
      // The double view starts at the buffer's current position, so the position is moved to the
      // body first. The caller's position is restored in finally even if the write throws.
      final int pos = buffer.position();
      try {
        buffer.position(offset + 2).asDoubleBuffer().put(val);
      } finally {
        buffer.position(pos);
      }
    }
  }

  /**
   * Get a <code>double</code> array from a buffer.
   *
   * @param  buffer  The buffer from which the array is to be read.
   * @param  offset  Where to read from.
   *
   * @return A new <code>double</code> array.
   *
   */
  public static double[] get(final ByteBuffer buffer, final int offset) {
    final short len = StoShortField.get(buffer, offset);
    if (len > 0) {
      final double[] val = new double[len];
      // The view reads from the current position, so the position is moved to the body and then
      // restored afterwards.
      final int pos = buffer.position();
      try {
        buffer.position(offset + 2).asDoubleBuffer().get(val);
      } finally {
        buffer.position(pos);
      }
      return val;
    } else if (len < 0) {
      return new double[0];
    } else {
      return null;
    }
  }
}
