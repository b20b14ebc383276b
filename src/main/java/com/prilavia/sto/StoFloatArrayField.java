package com.prilavia.sto;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An array of float fields.
 */
public final class StoFloatArrayField extends StoVariableLengthField<float[]> {

  private StoFloatArrayField(final String name) {
    super(Type.FLOAT_ARRAY, name);
  }

  private StoFloatArrayField(final ByteBuffer buffer, final int bufferOffset) {
    super(buffer, bufferOffset);
  }

  @Override
  protected final int serializedLength(final ByteBuffer buffer, final int offset) {
    return getSerializedLength(buffer, offset);
  }

  @Override
  protected final int serializedLength(final float[] val) {
    return getSerializedLength(val);
  }

  @Override
  protected final void serialize(final ByteBuffer buffer, final int offset, final float[] val) {
    put(buffer, offset, val);
  }

  @Override
  protected final float[] deserialize(final ByteBuffer buffer, final int offset) {
    return get(buffer, offset);
  }

  @Override
  protected final boolean compare(final float[] val1, final float[] val2) {
    // Arrays.equals compares floats by bit pattern, so NaN equals NaN and 0.0f differs from -0.0f.
    return Arrays.equals(val1, val2);
  }

  @Override
  protected final float[] clone(final float[] val) {
    // val must be non-null, because its length is read directly.
    return Arrays.copyOf(val, val.length);
  }

  @Override
  protected final String toString(final float[] val) {
    return Arrays.toString(val);
  }

  /**
   * Create a new array of float fields with the specified name.
   * @param  name  A <code>String</code> containing the array name.
   *
   * @return <code>StoFloatArrayField</code> representing the array.
   *
   */
  public static StoFloatArrayField create(final String name) {
    return new StoFloatArrayField(name);
  }

  /**
   * Create a new array of float fields.
   *
   * @param  buffer  A <code>ByteBuffer</code> containing binary data at which the array data begins.
   * @param  bufferOffset  Position at which the array data begins in the buffer.
   *
   * @return <code>StoFloatArrayField</code> representing the array.
   *
   * @throws  IllegalArgumentException  If the buffer offset is invalid.
   *
   */
  public static StoFloatArrayField create(final ByteBuffer buffer, final int bufferOffset) {
    return new StoFloatArrayField(buffer, bufferOffset);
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
    // Each element takes 4 bytes, and a negative header counts as empty. For example, a header of
    // 3 gives 2 + 3 * 4 = 14 bytes, and a header of -1 gives 2.
    return 2 + ((len < 0 ? 0 : len) * 4);
  }

  /**
   * Get the length of the serialized field.
   *
   * @param  val  The value for which to deterime the serialized field length.
   *
   * @return Length of the field.
   *
   */
  public static int getSerializedLength(final float[] val) {
    // Null and empty arrays both take just the 2-byte header.
    return 2 + (val != null ? val.length * 4 : 0);
  }

  /**
   * Put a <code>float</code> array into a buffer.
   *
   * @param  buffer  The buffer in which the array must be put.
   * @param  offset  The offset in the buffer at which the array must be put.
   * @param  val     The value.
   *
   */
  public static void put(final ByteBuffer buffer, final int offset, final float[] val) {
    // The header is 0 for null, -1 for an empty array, and otherwise the element count, so a
    // reader can tell null from empty. The count must fit in a short, which allows at most 32767
    // elements.
    StoShortField.put(buffer, offset, (short)(val == null ? 0 : (val.length == 0 ? -1 : val.length)));
    if (val != null) {
      // The float view starts at the buffer's current position, so the position is moved to the
      // body first. The caller's position is restored in finally even if the write throws.
      final int pos = buffer.position();
      try {
        buffer.position(offset + 2).asFloatBuffer().put(val);
      } finally {
        buffer.position(pos);
      }
    }
  }

  /**
   * Get a <code>float</code> array from a buffer.
   *
   * @param  buffer  The buffer from which the array is to be read.
   * @param  offset  Where to read from.
   *
   * @return A new <code>float</code> array.
   *
   */
  public static float[] get(final ByteBuffer buffer, final int offset) {
    final short len = StoShortField.get(buffer, offset);
    if (len > 0) {
      final float[] val = new float[len];
      // The view reads from the current position, so the position is moved to the body and then
      // restored afterwards.
      final int pos = buffer.position();
      try {
        buffer.position(offset + 2).asFloatBuffer().get(val);
      } finally {
        buffer.position(pos);
      }
      return val;
    } else if (len < 0) {
      return new float[0];
    } else {
      return null;
    }
  }
}
