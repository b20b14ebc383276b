/*
 * Checks a five-byte string field end to end: it writes its value into a shared buffer, a second
 * field reads it back and is cloned, then the value is unset and bad lengths are rejected, with
 * each step seeing the buffer as the earlier ones left it.
 */
package com.prilavia.sto;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

public class StoFixedLengthStringFieldTest {

  @Test
  public void setWriteReadUnsetCloneAndLengthRules() {
    final StoFixedLengthStringField f = StoFixedLengthStringField.create("s", 5);
    assertEquals("s=null", f.toString());
    f.setValue("hello");
    final ByteBuffer buf = ByteBuffer.allocate(16);
    f.attachBackingBuffer(buf, 2);
    // The slot length, 5, is stored as a short at offset 3, and the text follows at bytes 5
    // through 9.
    assertEquals(5, buf.getShort(3));
    assertEquals("hello", new String(Arrays.copyOfRange(buf.array(), 5, 10), StandardCharsets.UTF_8));

    final StoFixedLengthStringField read = StoFixedLengthStringField.create(buf, 2);
    assertEquals("hello", read.getValue());
    final StoField copy = read.clone();
    assertEquals(read, copy);
    assertEquals("hello", ((StoFixedLengthStringField)copy).getValue());

    f.setValue(null);
    // Unsetting writes the negated slot length, -5, which keeps the slot size while the value
    // reads back as null.
    assertEquals(-5, buf.getShort(3));
    final StoFixedLengthStringField unset = StoFixedLengthStringField.create(buf, 2);
    assertNull(unset.getValue());
    // Seven bytes, made of the two-byte length and the five-byte slot, whether or not a value is
    // set.
    assertEquals(7, unset.getSerializedLength());
    assertNotEquals(unset, copy);

    // The four-byte "four" is rejected, so a value must fill the slot exactly, not merely fit in
    // it.
    assertThrows(IllegalArgumentException.class, () -> f.setValue("four"));
    // five characters but six UTF-8 bytes would overrun the slot
    assertThrows(IllegalArgumentException.class, () -> f.setValue("h\u00e9llo"));
    // A zero length word is neither a set nor an unset slot, so reading it fails as corrupt.
    buf.putShort(3, (short)0);
    assertThrows(EStoFieldCorruptException.class, () -> StoFixedLengthStringField.create(buf, 2));
  }
}
