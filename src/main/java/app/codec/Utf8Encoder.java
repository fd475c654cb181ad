package app.codec;

import java.io.UnsupportedEncodingException;

/**
 * Encodes a UTF-8 message.
 */
public final class Utf8Encoder extends EncodedBytes {

  /**
   * The message to encode.
   */
  public final String text;

  /**
   * @param text the message to encode
   */
  public Utf8Encoder(String text) {
    this.text = text;
  }

  /**
   * Encodes the message to UTF-8 bytes.
   * <p>
   * The stored length is the number of encoded bytes.
   * <p>
   * @throws UnsupportedEncodingException
   */
  @Override
  public final void encode()
      throws UnsupportedEncodingException {
    kind = 1;
    // Counts bytes, not characters: "é" takes two.
    bytes = text.getBytes("UTF-8");
    length = bytes.length;
  }
}
