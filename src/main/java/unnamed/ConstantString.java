/*
 * String constant (tag 8): a tag byte plus a u2 index of the UTF8 entry that holds the text, not
 * the text itself.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConstantString extends ConstantPoolEntry {
   private int index;

   public ConstantString(DataInputStream in) throws IOException {
      this.index = in.readUnsignedShort();
   }

   public ConstantString(int index) {
      this.index = index;
   }

   public int getStringIndex() {
      return this.index;
   }

   public int getTag() {
      return 8;
   }

   public void write(DataOutputStream out) throws IOException {
      out.writeByte(8);
      out.writeShort(this.index);
   }

   /**
    * Two entries are equal when their indices match, even if two different UTF8 entries hold the
    * same text.
    */
   public boolean equals(Object obj) {
      return obj instanceof ConstantString && ((ConstantPoolEntry) obj).getTag() == 8 && ((ConstantString) obj).index == this.index;
   }

   /**
    * Index 3 hashes to 524288 + 3 = 524291.
    */
   public int hashCode() {
      return 8 * 65536 + this.index;
   }

   public String toString() {
      return "String: string=" + this.index;
   }
}
