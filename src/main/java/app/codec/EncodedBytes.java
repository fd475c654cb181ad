/*
 * Abstract base whose public fields stay 0, null and 0 until a subclass's encode() sets them.
 */
package app.codec;

import java.io.UnsupportedEncodingException;

/**
 * A message encoded to bytes: its kind, the bytes, and the length stored with them. encode()
 * fills all three.
 */
public abstract class EncodedBytes {
    public int kind;
    public byte[] bytes;
    public int length;

    public abstract void encode() throws UnsupportedEncodingException;
}
