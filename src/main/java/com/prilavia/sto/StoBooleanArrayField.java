package com.prilavia.sto;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 ** An array of boolean fields. Stored as an array of bytes with '1' representing true and '0' representting false
 */
public final class StoBooleanArrayField extends StoVariableLengthField<boolean[]> {

  /**
   * Builds an unattached field of the given name; the value is held in memory until a buffer is
   * attached.
   */
  private StoBooleanArrayField(final String name) {
    super(Type.BOOLEAN_ARRAY, name);
  }

  /**
   * Wraps a field already serialized in the buffer at bufferOffset.
   */
  private StoBooleanArrayField(final ByteBuffer buffer, final int bufferOffset) {
    super(buffer, bufferOffset);
  }

  @Override
  protected final int serializedLength(final ByteBuffer buffer, final int offset) {
    return getSerializedLength(buffer, offset);
  }

  @Override
  protected final int serializedLength(final boolean[] val) {
    return getSerializedLength(val);
  }

  @Override
  protected final void serialize(final ByteBuffer buffer, final int offset, final boolean[] val) {
    put(buffer, offset, val);
  }

  @Override
  protected final boolean[] deserialize(final ByteBuffer buffer, final int offset) {
    return get(buffer, offset);
  }

  @Override
  protected final boolean compare(final boolean[] val1, final boolean[] val2) {
    // Two null arrays compare equal.
    return Arrays.equals(val1, val2);
  }

  @Override
  protected final boolean[] clone(final boolean[] val) {
    // val must be non-null, because its length is read directly.
    return Arrays.copyOf(val, val.length);
  }

  @Override
  protected final String toString(final boolean[] val) {
    return Arrays.toString(val);
  }

  /**
   * Create a new array of boolean fields with the specified name.
   *
   * @param  name  A <code>String</code> containing the field name.
   *
   * @return  <code>StoBooleanArrayField</code> representing the array.
   *
   */
  public static StoBooleanArrayField create(final String name) {
    return new StoBooleanArrayField(name);
  }

  /**
   * Create a new array of boolean fields.
   *
   * @param  buffer  The buffer containing the binary field data.
   * @param  bufferOffset  The offset in the buffer of the beginning of the field's binary data.
   *
   * @return <code>StoBooleanArrayField</code> representing the field.
   *
   * @throws  IllegalArgumentException  If the buffer offset is invalid.
   *
   */
  public static StoBooleanArrayField create(final ByteBuffer buffer, final int bufferOffset) {
    return new StoBooleanArrayField(buffer, bufferOffset);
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
  public static final int getSerializedLength(final ByteBuffer buffer, final int offset) {
    final short len = StoShortField.get(buffer, offset);
    // A negative header marks an empty array and adds no body bytes. For example, a header of 3
    // gives 2 + 3 = 5 bytes, and a header of -1 gives 2.
    return 2 + ((len < 0 ? 0 : len) * 1);
  }

  /**
   * Get the length of the serialized field.
   *
   * @param  val  The value for which to deterime the serialized field length.
   *
   * @return Length of the field.
   *
   */
  public static final int getSerializedLength(final boolean[] val) {
    // Null and empty arrays both take just the 2-byte header, and each boolean takes one byte.
    return 2 + (val != null ? val.length * 1 : 0);
  }

  /**
   * Put an array of booleans into a buffer.
   *
   * @param buffer   The buffer in which the array must be put.
   * @param offset  The offset in the buffer at which the array must be put.
   * @param val     The value.
   */
  public static void put(final ByteBuffer buffer, final int offset, final boolean[] val) {
    // The header is 0 for null, -1 for an empty array, and otherwise the element count, so a
    // reader can tell null from empty. The count must fit in a short, which allows at most 32767
    // elements.
    StoShortField.put(buffer, offset, (short)(val == null ? 0 : (val.length == 0 ? -1 : val.length)));
    if (val != null) {
      for(int i = 0; i < val.length; ++i) {
        // These are absolute puts, so the buffer's position is left unchanged.
        buffer.put(offset + 2 + i, (byte)(val[i] ? 1 : 0));
      }
    }
  }

  /**
   * Get a boolean array from a buffer.
   *
   * @param  buffer  The buffer from which the array is to be read.
   * @param  offset  Where to read from.
   *
   * @return The boolean array.
   *
   */
  public static boolean[] get(final ByteBuffer buffer, final int offset) {
    final short len = StoShortField.get(buffer, offset);
    if (len > 0) {
      final boolean[] val = new boolean[len];
      for(int i = 0; i < val.length; ++i) {
        // Any byte above 0 reads as true. Bytes are signed, so 0 and values of 0x80 and up read as
        // false.
        val[i] = buffer.get(offset + 2 + i) > 0;
      }
      return val;
    } else if (len < 0) {
      return new boolean[0];
    } else {
      return null;
    }
  }
}
