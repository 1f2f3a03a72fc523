/*
 * Name-and-type constant (tag 12): a u2 index of the name's UTF8 entry, then a u2 index of the
 * descriptor's UTF8 entry, read and written in that order after the tag byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConstantNameAndType extends ConstantPoolEntry {
   private int first;
   private int second;

   /**
    * Reads only the two indices, so the tag byte must already be consumed.
    */
   public ConstantNameAndType(DataInputStream in) throws IOException {
      this.first = in.readUnsignedShort();
      this.second = in.readUnsignedShort();
   }

   public ConstantNameAndType(int first, int second) {
      this.first = first;
      this.second = second;
   }

   public int getNameIndex() {
      return this.first;
   }

   public int getDescriptorIndex() {
      return this.second;
   }

   public int getTag() {
      return 12;
   }

   public void write(DataOutputStream out) throws IOException {
      out.writeByte(getTag());
      out.writeShort(this.first);
      out.writeShort(this.second);
   }

   public boolean equals(Object obj) {
      // Both indices must match, and the tags too.
      return obj instanceof ConstantNameAndType && ((ConstantPoolEntry) obj).getTag() == getTag() && ((ConstantNameAndType) obj).first == this.first && ((ConstantNameAndType) obj).second == this.second;
   }

   public int hashCode() {
      // Name 5 and descriptor 6 give 786432 + 1280 + 6 = 787718.
      return getTag() * 65536 + this.first * 256 + this.second;
   }

   public String toString() {
      return "NameAndType: name=" + this.first + " : descriptor=" + this.second;
   }
}
