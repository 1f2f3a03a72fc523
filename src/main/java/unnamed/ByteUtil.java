package unnamed;

public final class ByteUtil {
   // big-endian int from four bytes
   public static int readInt(byte[] b, int off) {
      // Masking stops sign extension: bytes 00 00 01 FF give 511, not -1.
      return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
   }
}
