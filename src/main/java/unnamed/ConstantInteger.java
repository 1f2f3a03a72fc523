/*
 * Integer constant (tag 3): a tag byte followed by the four-byte big-endian value, which is
 * compared and hashed directly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConstantInteger extends ConstantPoolEntry {
   private int value;

   /**
    * Reads only the value, so the tag byte must already be consumed.
    */
   public ConstantInteger(DataInputStream in) throws IOException {
      this.value = in.readInt();
   }

   public ConstantInteger(int value) {
      this.value = value;
   }

   public int getInt() {
      return this.value;
   }

   public int getTag() {
      return 3;
   }

   public void write(DataOutputStream out) throws IOException {
      out.writeByte(3);
      out.writeInt(this.value);
   }

   public boolean equals(Object obj) {
      return obj instanceof ConstantInteger && ((ConstantInteger) obj).value == this.value;
   }

   /**
    * The value is its own hash, e.g. 42 hashes to 42.
    */
   public int hashCode() {
      return this.value;
   }

   public String toString() {
      return "Integer: value=" + this.value;
   }
}
