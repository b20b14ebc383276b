/*
 * Checks array-valued storage fields for seven primitive element types through one table. A field
 * built by name gets a value and is attached to a ByteBuffer at an offset, which writes the value
 * into the buffer. A field built from the same buffer and offset must then read back an equal
 * value. Further tests cover how booleans are decoded, values cached until backingBufferChanged,
 * detaching, and equality, hashing and toString.
 */
package com.prilavia.sto;

import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import org.junit.Test;

public class StoArrayFieldTest {

  /**
   * named builds an unattached field and stored reads one from a buffer at an offset. filled,
   * other and empty are values of the element type, and size is the byte width of one element.
   */
  private static final class Kind {
    final Function<String, StoField> named;
    final BiFunction<ByteBuffer, Integer, StoField> stored;
    final Object filled, other, empty;
    final int size;

    Kind(final Function<String, StoField> named, final BiFunction<ByteBuffer, Integer, StoField> stored,
        final Object filled, final Object other, final Object empty, final int size) {
      this.named = named;
      this.stored = stored;
      this.filled = filled;
      this.other = other;
      this.empty = empty;
      this.size = size;
    }
  }

  /**
   * filled includes each type's extreme or NaN value. Objects.deepEquals compares float and double
   * arrays by bit pattern, so NaN matches NaN.
   */
  private static final Kind[] KINDS = {
    new Kind(StoBooleanArrayField::create, StoBooleanArrayField::create,
        new boolean[] {true, false, true}, new boolean[] {false}, new boolean[0], 1),
    new Kind(StoByteArrayField::create, StoByteArrayField::create,
        new byte[] {1, -2, 127}, new byte[] {9}, new byte[0], 1),
    new Kind(StoShortArrayField::create, StoShortArrayField::create,
        new short[] {1, -2, 32767}, new short[] {9}, new short[0], 2),
    new Kind(StoIntArrayField::create, StoIntArrayField::create,
        new int[] {1, -2, Integer.MAX_VALUE}, new int[] {9}, new int[0], 4),
    new Kind(StoLongArrayField::create, StoLongArrayField::create,
        new long[] {1, -2, Long.MIN_VALUE}, new long[] {9}, new long[0], 8),
    new Kind(StoFloatArrayField::create, StoFloatArrayField::create,
        new float[] {1.5f, -2f, Float.NaN}, new float[] {9}, new float[0], 4),
    new Kind(StoDoubleArrayField::create, StoDoubleArrayField::create,
        new double[] {1.5, -2, Double.NaN}, new double[] {9}, new double[0], 8),
  };

  /**
   * The unchecked cast lets setValue and getValue take the arrays as plain Objects.
   */
  @SuppressWarnings("unchecked")
  private static StoVariableLengthField<Object> v(final StoField field) {
    return (StoVariableLengthField<Object>)field;
  }

  @Test
  public void nullEmptyAndFilledRoundTripThroughBuffer() {
    for (final Kind k : KINDS) {
      // Every kind is run with a three-element, an empty and a null value.
      for (final Object val : new Object[] {k.filled, k.empty, null}) {
        final String what = k.filled.getClass().getSimpleName() + " " + (val == null ? "null" : Array.getLength(val));
        final StoVariableLengthField<Object> f = v(k.named.apply("a"));
        f.setValue(val);
        final ByteBuffer buf = ByteBuffer.allocate(64);
        f.attachBackingBuffer(buf, 3);
        final int n = val == null ? 0 : Array.getLength(val);
        // The header is 0 for null, -1 for empty and otherwise the element count.
        assertEquals(what, val == null ? 0 : n == 0 ? -1 : n, buf.getShort(4));

        final StoVariableLengthField<Object> read = v(k.stored.apply(buf, 3));
        // A negative offset is refused with IllegalArgumentException.
        assertThrows(what, IllegalArgumentException.class, () -> k.stored.apply(buf, -1));
        // Two header bytes plus the elements: for the int kind filled gives 2 + 3 * 4 = 14, and
        // both null and empty give 2.
        assertEquals(what, 2 + n * k.size, read.getSerializedLength());
        assertTrue(what, Objects.deepEquals(val, read.getValue()));
        assertEquals(what, f, read);

        // The clone must be equal and, for a non-null value, must hold its own array.
        final StoVariableLengthField<Object> copy = v(read.clone());
        assertEquals(what, read, copy);
        if (val != null)
          assertNotSame(what, read.getValue(), copy.getValue());
        // The copy is unattached, so setting it leaves the buffer alone.
        copy.setValue(k.other);
        assertTrue(what, Objects.deepEquals(val, v(k.stored.apply(buf, 3)).getValue()));

        // Setting the attached field writes through.
        f.setValue(k.other);
        assertTrue(what, Objects.deepEquals(k.other, v(k.stored.apply(buf, 3)).getValue()));
      }
    }
  }

  @Test
  public void booleanReadsOnlyBytesAboveZeroAsTrue() {
    final StoBooleanArrayField f = StoBooleanArrayField.create("b");
    f.setValue(new boolean[4]);
    final ByteBuffer buf = ByteBuffer.allocate(8);
    f.attachBackingBuffer(buf, 0);
    // The four booleans sit at offsets 3 to 6. Bytes 1 and 2 read true, while 0 and 0x80 read
    // false, because 0x80 is -128 as a signed byte.
    buf.put(3, (byte)1).put(4, (byte)0).put(5, (byte)2).put(6, (byte)0x80);
    assertArrayEquals(new boolean[] {true, false, true, false}, StoBooleanArrayField.create(buf, 0).getValue());
  }

  @Test
  public void detachKeepsValueAndBufferChangeRereads() {
    final ByteBuffer buf = ByteBuffer.allocate(32);
    final StoIntArrayField writer = StoIntArrayField.create("w");
    writer.setValue(new int[] {1, 2});
    writer.attachBackingBuffer(buf, 0);

    // The field reads once and keeps the value, so later writes by writer only show after
    // backingBufferChanged.
    final StoIntArrayField f = StoIntArrayField.create(buf, 0);
    assertArrayEquals(new int[] {1, 2}, f.getValue());
    writer.setValue(new int[] {7});
    // The read value stays cached until the field is told its bytes changed.
    assertArrayEquals(new int[] {1, 2}, f.getValue());
    f.backingBufferChanged();
    assertArrayEquals(new int[] {7}, f.getValue());

    // A detached field keeps its last read value, [7], and setting it no longer writes to the
    // buffer, so writer still reads null.
    final StoIntArrayField detached = StoIntArrayField.create(buf, 0);
    detached.detachBackingBuffer();
    writer.setValue(null);
    assertArrayEquals(new int[] {7}, detached.getValue());
    detached.setValue(new int[] {5});
    assertNull(writer.getValue());

    // A fixed-length string field of length 2 at offset 16 follows the same rules for rereading
    // and detaching.
    final StoFixedLengthStringField s = StoFixedLengthStringField.create("s", 2);
    s.setValue("ab");
    s.attachBackingBuffer(buf, 16);
    final StoFixedLengthStringField t = StoFixedLengthStringField.create(buf, 16);
    assertEquals("ab", t.getValue());
    s.setValue("cd");
    t.backingBufferChanged();
    assertEquals("cd", t.getValue());
    t.detachBackingBuffer();
    s.setValue(null);
    assertEquals("cd", t.getValue());
  }

  @Test
  public void equalityNeedsSameTypeAndValue() {
    final StoIntArrayField i = StoIntArrayField.create("a");
    final StoFloatArrayField fl = StoFloatArrayField.create("a");
    i.setValue(new int[0]);
    fl.setValue(new float[0]);
    // Empty arrays of different element types are not equal.
    assertNotEquals(i, fl);
    final StoIntArrayField j = StoIntArrayField.create("b");
    j.setValue(new int[] {1});
    // Names take no part in equality: "a" and "b" holding [1] are equal and share a hash code,
    // while toString shows the name with the elements.
    assertNotEquals(i, j);
    i.setValue(new int[] {1});
    assertEquals(i, j);
    assertEquals(i.hashCode(), j.hashCode());
    assertEquals("a=[1]", i.toString());
  }
}
