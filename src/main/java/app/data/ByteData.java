/*
 * Exposes a fixed six-byte array as a public static constant.
 */
package app.data;

public final class ByteData {
  public static final byte[] data = new byte[]{0x77, 0x01, 0x17, 0x7f, 0x12, 0x12};
}
