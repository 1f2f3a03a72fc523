/*
 * Class constant (tag 7): a tag byte plus a u2 index of the UTF8 entry that names the class, read
 * and written in that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ClassInfo extends ConstantPoolEntry {
   private int index;

   /**
    * Reads just the index, so the caller must already have consumed the tag byte.
    */
   public ClassInfo(DataInputStream in) throws IOException {
      this.index = in.readUnsignedShort();
   }

   public ClassInfo(int index) {
      this.index = index;
   }

   public int getClassNameIndex() {
      return this.index;
   }

   public int getTag() {
      return 7;
   }

   public void write(DataOutputStream out) throws IOException {
      out.writeByte(7);
      out.writeShort(this.index);
   }

   public boolean equals(Object obj) {
      return obj instanceof ClassInfo && ((ConstantPoolEntry) obj).getTag() == 7 && ((ClassInfo) obj).index == this.index;
   }

   /**
    * Index 1 hashes to 7*65536+1 = 458753.
    */
   public int hashCode() {
      return 7 * 65536 + this.index;
   }

   public String toString() {
      return "Class: name=" + this.index;
   }
}
