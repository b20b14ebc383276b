package com.prilavia.sto;

import java.nio.ByteBuffer;

/**
 * A named field that can be serialized into a <code>ByteBuffer</code>. A serialized field is a
 * 1-byte type code followed by its body. The value is held in memory until a backing buffer is
 * attached; from then on it is kept in that buffer.
 */
public abstract class StoField implements Cloneable {

  /**
   * The kind of a field. The constant's ordinal is the type code written in front of the body.
   */
  public enum Type {
    /** A fixed length string. */
    FIXLEN_STRING,
    /** An array of booleans. */
    BOOLEAN_ARRAY,
    /** An array of bytes. */
    BYTE_ARRAY,
    /** An array of shorts. */
    SHORT_ARRAY,
    /** An array of ints. */
    INTEGER_ARRAY,
    /** An array of longs. */
    LONG_ARRAY,
    /** An array of floats. */
    FLOAT_ARRAY,
    /** An array of doubles. */
    DOUBLE_ARRAY
  }

  private final Type type;
  private final String name;

  /**
   * The backing buffer, or null while the field is unattached.
   */
  protected ByteBuffer buffer;

  /**
   * The position of the body in the backing buffer, just past the type code.
   */
  protected int bodyOffset;

  /**
   * Builds an unattached field of the given type and name.
   *
   * @param  type  The type of the field.
   * @param  name  A <code>String</code> containing the field name.
   */
  protected StoField(final Type type, final String name) {
    this.type = type;
    this.name = name;
  }

  /**
   * Wraps a field already serialized in the buffer at offset. The type is read from the type code
   * there, and the field stays attached to the buffer with its body just after the code.
   *
   * @param  buffer  A <code>ByteBuffer</code> containing a serialized field.
   * @param  offset  The position of the field's type code in the buffer.
   *
   * @throws  IllegalArgumentException  If the offset is outside the buffer.
   */
  protected StoField(final ByteBuffer buffer, final int offset) {
    if (offset < 0 || offset >= buffer.limit())
      throw new IllegalArgumentException("invalid buffer offset: " + offset);
    this.type = Type.values()[buffer.get(offset)];
    this.name = null;
    this.buffer = buffer;
    this.bodyOffset = offset + 1;
  }

  /**
   * Writes the value, or the unset marker, into the buffer at offset.
   *
   * @param  buffer  The buffer to write to.
   * @param  offset  The position of the body in the buffer.
   */
  protected abstract void doSyncToBuffer(ByteBuffer buffer, int offset);

  /**
   * Called once a backing buffer has been attached.
   */
  protected abstract void onBackingBufferAttach();

  /**
   * Called just before the backing buffer is detached.
   */
  protected abstract void onBackingBufferDetach();

  /**
   * Called when the bytes under the field have been replaced.
   */
  protected abstract void onBackingBufferChange();

  /**
   * Returns the length of the serialized body, without the type code.
   *
   * @return Length of the serialized body.
   */
  protected abstract int getSerializedLength();

  /**
   * Returns the value as a <code>String</code>, "null" when the field is unset.
   *
   * @return The value as a <code>String</code>.
   */
  protected abstract String getValueString();

  /**
   * Compares the value with that of a field of the same type.
   *
   * @param  other  A field of the same type.
   *
   * @return true if both values are equal.
   */
  protected abstract boolean bodyContentsEquals(StoField other);

  /**
   * Gives the value to a copy of this field.
   *
   * @param  object  The unattached copy.
   */
  protected abstract void cloneBody(StoField object);

  /**
   * Tells whether the serialized length depends on the value.
   *
   * @return true if the serialized length depends on the value.
   */
  public abstract boolean isVariableLength();

  /**
   * Puts the field into the unset state.
   */
  public abstract void reset();

  /**
   * Attach the field to a backing buffer. The type code is written at offset and the value, or the
   * unset marker, just after it.
   *
   * @param  buffer  The buffer in which the field is kept.
   * @param  offset  The position in the buffer at which the field begins.
   */
  public final void attachBackingBuffer(final ByteBuffer buffer, final int offset) {
    buffer.put(offset, (byte)type.ordinal());
    this.buffer = buffer;
    this.bodyOffset = offset + 1;
    onBackingBufferAttach();
  }

  /**
   * Detach the field from its backing buffer. The value is kept in memory.
   */
  public final void detachBackingBuffer() {
    onBackingBufferDetach();
    buffer = null;
    bodyOffset = 0;
  }

  /**
   * Tell the field that the bytes of its backing buffer have been replaced, so the value is read
   * from them again.
   */
  public final void backingBufferChanged() {
    onBackingBufferChange();
  }

  /**
   * Two fields are equal when they have the same type and equal values.
   *
   * @param  object  The object to compare with.
   *
   * @return true if the object is an equal field.
   */
  @Override
  public boolean equals(final Object object) {
    if (!(object instanceof StoField))
      return false;
    final StoField other = (StoField)object;
    return type == other.type && bodyContentsEquals(other);
  }

  /**
   * Returns a hash code of the value.
   *
   * @return The hash code.
   */
  @Override
  public int hashCode() {
    return getValueString().hashCode();
  }

  /**
   * Returns an unattached copy of the field with a copy of its value.
   *
   * @return The copy.
   */
  @Override
  public StoField clone() {
    final StoField copy;
    try {
      copy = (StoField)super.clone();
    } catch (final CloneNotSupportedException e) {
      throw new InternalError(e);
    }
    copy.buffer = null;
    copy.bodyOffset = 0;
    cloneBody(copy);
    return copy;
  }

  /**
   * Returns the field as <code>name=value</code>.
   *
   * @return The field as a <code>String</code>.
   */
  @Override
  public String toString() {
    return name + "=" + getValueString();
  }
}
