package com.prilavia.sto;

import java.nio.ByteBuffer;

/**
 * A field whose serialized length depends on its value. A null value is the unset state.
 *
 * @param  <T>  The type of the value.
 */
public abstract class StoVariableLengthField<T> extends StoField {

  private T val;

  /**
   * Builds an unattached field of the given type and name.
   *
   * @param  type  The type of the field.
   * @param  name  A <code>String</code> containing the field name.
   */
  protected StoVariableLengthField(final Type type, final String name) {
    super(type, name);
  }

  /**
   * Wraps a field already serialized in the buffer at offset.
   *
   * @param  buffer  A <code>ByteBuffer</code> containing a serialized field.
   * @param  offset  The position of the field's type code in the buffer.
   */
  protected StoVariableLengthField(final ByteBuffer buffer, final int offset) {
    super(buffer, offset);
  }

  /**
   * Returns the length of a body serialized in the buffer at offset.
   *
   * @param  buffer  The buffer holding the body.
   * @param  offset  The position of the body.
   *
   * @return Length of the body.
   */
  protected abstract int serializedLength(ByteBuffer buffer, int offset);

  /**
   * Returns the length of the body serialized from a value.
   *
   * @param  val  The value, null when unset.
   *
   * @return Length of the body.
   */
  protected abstract int serializedLength(T val);

  /**
   * Writes a value, null when unset, as a body at offset.
   *
   * @param  buffer  The buffer to write to.
   * @param  offset  The position of the body.
   * @param  val     The value.
   */
  protected abstract void serialize(ByteBuffer buffer, int offset, T val);

  /**
   * Reads the value of a body at offset.
   *
   * @param  buffer  The buffer to read from.
   * @param  offset  The position of the body.
   *
   * @return The value, null when unset.
   */
  protected abstract T deserialize(ByteBuffer buffer, int offset);

  /**
   * Compares two values, either of which may be null.
   *
   * @param  val1  The first value.
   * @param  val2  The second value.
   *
   * @return true if the values are equal.
   */
  protected abstract boolean compare(T val1, T val2);

  /**
   * Copies a non-null value.
   *
   * @param  val  The value.
   *
   * @return The copy.
   */
  protected abstract T clone(T val);

  /**
   * Returns a value, null when unset, as a <code>String</code>.
   *
   * @param  val  The value.
   *
   * @return The value as a <code>String</code>.
   */
  protected abstract String toString(T val);

  private final void doSyncFromBackingBuffer() {
    // Decodes only when no value is cached, because a set value is already written through to the
    // buffer.
    if (val == null) {
      val = deserialize(buffer, bodyOffset);
    }
  }

  @Override
  protected final void doSyncToBuffer(final ByteBuffer buffer, final int offset) {
    serialize(buffer, offset, val);
  }

  @Override
  protected final void onBackingBufferAttach() {
    // Attaching pushes the in-memory value, or the unset marker, into the new buffer.
    doSyncToBuffer(buffer, bodyOffset);
  }

  @Override
  protected final void onBackingBufferDetach() {
    // Pulls the value out of the buffer before detaching so it survives without one.
    doSyncFromBackingBuffer();
  }

  @Override
  protected final void onBackingBufferChange() {
    // Drops the cached value so the next read decodes from the changed buffer.
    val = null;
  }

  @Override
  protected final int getSerializedLength() {
    return buffer != null ? serializedLength(buffer, bodyOffset) : serializedLength(val);
  }

  @Override
  protected final String getValueString() {
    return toString(getValue());
  }

  @Override
  protected final boolean bodyContentsEquals(final StoField other) {
    @SuppressWarnings("unchecked")
    final StoVariableLengthField<T> that = (StoVariableLengthField<T>)other;
    return compare(getValue(), that.getValue());
  }

  @Override
  protected final void cloneBody(final StoField object) {
    @SuppressWarnings("unchecked")
    final StoVariableLengthField<T> clonee = (StoVariableLengthField<T>)object;
    final T value = getValue();
    clonee.setValue(value != null ? clone(value) : null);
  }

  @Override
  public final boolean isVariableLength() {
    return true;
  }

  @Override
  public final void reset() {
    setValue(null);
  }

  /**
   * Set the field value.
   *
   * @param  val  The new value of the field. Null places the field into the unset state.
   */
  public final void setValue(final T val) {
    this.val = val;
    // When a buffer is attached, the new value is written to it immediately.
    if (buffer != null) {
      doSyncToBuffer(buffer, bodyOffset);
    }
  }

  /**
   * Retrieve the value of the field.
   *
   * @return The value, null when the field is unset.
   */
  public final T getValue() {
    if (val == null && buffer != null) {
      doSyncFromBackingBuffer();
    }
    return val;
  }
}
