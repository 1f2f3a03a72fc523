/*
 * Long constant (tag 5): a tag byte followed by the eight-byte big-endian value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConstantLong extends ConstantPoolEntry {
   private long value;

   /**
    * Reads only the value, so the tag byte must already be consumed.
    */
   public ConstantLong(DataInputStream in) throws IOException {
      this.value = in.readLong();
   }

   public ConstantLong(long value) {
      this.value = value;
   }

   public long getLong() {
      return this.value;
   }

   public int getTag() {
      return 5;
   }

   public void write(DataOutputStream out) throws IOException {
      out.writeByte(5);
      out.writeLong(this.value);
   }

   public boolean equals(Object obj) {
      return obj instanceof ConstantLong && ((ConstantLong) obj).value == this.value;
   }

   /**
    * XOR folds the high half into the low one, so 1L<<32 hashes to 1 and -1L hashes to 0.
    */
   public int hashCode() {
      return (int) (this.value ^ (this.value >>> 32));
   }

   public String toString() {
      return "Long: value=" + this.value;
   }
}
