package app.codec;

/**
 * Encodes an empty message.
 */
public final class EmptyEncoder extends EncodedBytes {

  /**
   * Sets this instance to an empty message.
   */
  @Override
  public final void encode() {
    kind = 2;
    // A zero-length array, not null, so length 0 matches its size.
    bytes = new byte[0];
    length = 0;
  }
}
