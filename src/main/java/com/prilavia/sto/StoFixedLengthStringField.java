package com.prilavia.sto;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A fixed length character, with the length specified at creation time.
 */
public final class StoFixedLengthStringField extends StoField {

  /**
   * This is the value's character count, and also the magnitude of the serialized header.
   */
  private final int len;
  private String val;
  private String emptyval;

  /**
   * Lazily builds and caches a string of len spaces. It is used only to size the header of an
   * unset field.
   */
  private final String emptyval() {
    if (emptyval == null) {
      final StringBuilder b = new StringBuilder();
      for(int i = 0 ; i < len; ++i)
        b.append(" ");
      emptyval = b.toString();
    }
    return emptyval;
  }

  private final void doSyncFromBackingBuffer() {
    // Decodes only when no value is cached, because a set value is already written through to the
    // buffer.
    if (val == null) {
      final short len = StoShortField.get(buffer, bodyOffset);
      // A header of zero or below means the field is unset, so val stays null.
      if (len > 0) {
        final byte[] valbytes = new byte[len];
        final int pos = buffer.position();
        buffer.position(bodyOffset + 2).get(valbytes).position(pos);
        try {
          val = new String(valbytes, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
          throw new RuntimeException(e);
        }
      } else {
        val = null;
      }
      // This compares decoded characters against the header's byte count, so a value whose UTF-8
      // form has more bytes than characters fails here.
      if (val != null && val.length() != len) {
        throw new InternalError("serialized fixed length string field is corrupt [mismatch between serialized length field (" + len + " and length of serialized string (" + val.length() + ")");
      }
    }
  }

  @Override
  protected final void doSyncToBuffer(final ByteBuffer buffer, final int offset) {
    try {
      final String str = val != null ? val : emptyval();
      final byte[] strbytes = str.getBytes("UTF-8");
      // A set value writes its UTF-8 byte count followed by the body. An unset value writes only
      // the negated length, for example -5 when len is 5, so the field size can still be recovered
      // from the header.
      if (val != null) {
        StoShortField.put(buffer, offset, (short)strbytes.length);
        final int pos = buffer.position();
        buffer.position(offset + 2).put(strbytes).position(pos);
      } else {
        StoShortField.put(buffer, offset, (short)(strbytes.length * -1));
      }
    } catch (final UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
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
    // The size is fixed at len body bytes plus the 2-byte header whether the field is set or not,
    // for example 7 when len is 5.
    return len + 2;
  }

  @Override
  protected final String getValueString() {
    getValue();
    return val != null ? val : "null";
  }

  @Override
  protected final boolean bodyContentsEquals(final StoField other) {
    final String thisVal = getValue(), otherVal = ((StoFixedLengthStringField)other).getValue();
    // Two values are equal only when both are null or both are equal strings.
    return thisVal != null && otherVal != null ? thisVal.equals(otherVal) : thisVal == otherVal;
  }

  @Override
  protected final void cloneBody(final StoField object) {
    final StoFixedLengthStringField clonee = (StoFixedLengthStringField)object;
    // setValue on the target would reject a value of a different length, so the mismatch is
    // reported up front.
    if(clonee.len != len)
      throw new IllegalArgumentException("object to clone has a different string value length (" + "this=" + len + ", clonee=" + clonee.len + ")");
    clonee.setValue(getValue());
  }

  private StoFixedLengthStringField(final String name, final int len) {
    super(Type.FIXLEN_STRING, name);
    this.len = len;
  }

  private StoFixedLengthStringField(final ByteBuffer buffer, final int offset) {
    super(buffer, offset);
    // The field length comes from the header's magnitude, which both set and unset fields carry.
    this.len = getSerializedLength(buffer, bodyOffset) - 2;
  }

  /**
   * Create a new fixed length character field.
   *
   * @param  name  A <code>String</code> containing the field name.
   * @param  len  The length of the field.
   *
   * @return <code>StoFixedLengthStringField</code> representing the new field.
   *
   * @throws  IllegalArgumentException  If the length is invalid.
   *
   */
  public static StoFixedLengthStringField create(final String name, final int len) {
    // A zero length is rejected here, so a header of 0 can never come from a valid write.
    if(len <= 0)
      throw new IllegalArgumentException("fixed length string field length must be > 0");
    return new StoFixedLengthStringField(name, len);
  }

  /**
   * Create a new fixed length character field.
   *
   * @param  buffer  A <code>ByteBuffer</code> containing binary data at which the sub-struct represents.
   * @param  offset  Position at which the field data begins in the buffer.
   *
   * @return <code>StoFixedLengthStringField</code> representing the field.
   *
   * @throws  IllegalArgumentException  If the buffer offset is invalid.
   *
   */
  public static StoFixedLengthStringField create(final ByteBuffer buffer, final int offset) {
    return new StoFixedLengthStringField(buffer, offset);
  }

  /**
   * Determine the length of a serialized fixed character field.
   *
   * @param  buffer  A <code>ByteBuffer</code> containing a serialized field.
   * @param  offset  The position in the buffer at which the serialized field exists.
   *
   * @return Length of the serialized field.
   *
   */
  public static int getSerializedLength(final ByteBuffer buffer, final int offset) {
    final short len = StoShortField.get(buffer, offset);
    // A valid write never produces a zero header, because unset fields store -len and len is
    // always positive.
    if(len == 0)
      throw new EStoFieldCorruptException("serialized length of a fixed length field is 0");
    // The sign only marks set versus unset. For example, headers of 5 and -5 both give 7 bytes.
    return 2 + Math.abs(len) * 1;
  }

  @Override
  public final boolean isVariableLength() {
    return false;
  }

  @Override
  public final void reset() {
    setValue(null);
  }

  /**
   * Set the field value to the specified <code>String</code>.
   *
   * @param  val  The new value of the field.  It is possible to set the value of the field to null.  This has the effect of placing the field into the unset state.
   *
   * @throws  IllegalArgumentException  If the <code>String</code> length, or its UTF-8 length in bytes, is different from the field length.
   *
   */
  public final void setValue(final String val) {
    // Null puts the field into the unset state. A non-null value must be exactly len characters
    // long, and len bytes in UTF-8, so that it fits the fixed slot and decodes back.
    if (val != null && (val.length() != len || val.getBytes(StandardCharsets.UTF_8).length != len)) {
      throw new IllegalArgumentException("length of string value must be " + len);
    } else {
      this.val = val;
      // When a buffer is attached, the new value is written to it immediately.
      if (buffer != null) {
        doSyncToBuffer(buffer, bodyOffset);
      }
    }
  }

  /**
   * Retrieve the value of the field as a <code>String</code>.
   *
   * @return A <code>String</code> containing the value of the field.
   *
   */
  public final String getValue() {
    // An unset field is decoded again on every call, because val stays null.
    if (val == null && buffer != null) {
      doSyncFromBackingBuffer();
    }
    return val;
  }
}
