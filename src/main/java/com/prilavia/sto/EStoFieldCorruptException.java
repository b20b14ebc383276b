package com.prilavia.sto;

/**
 * Thrown when a serialized field holds bytes that no valid write produces.
 */
public class EStoFieldCorruptException extends RuntimeException {

  /**
   * Create the exception.
   *
   * @param  message  A <code>String</code> describing the corruption.
   */
  public EStoFieldCorruptException(final String message) {
    super(message);
  }
}
