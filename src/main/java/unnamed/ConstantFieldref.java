/*
 * Field reference constant (tag 9): after the tag byte come two u2 indices, first the class entry
 * and then the name-and-type entry, read and written in that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConstantFieldref extends ConstantPoolEntry {
   private int first;
   private int second;

   public ConstantFieldref(DataInputStream in) throws IOException {
      this.first = in.readUnsignedShort();
      this.second = in.readUnsignedShort();
   }

   public ConstantFieldref(int first, int second) {
      this.first = first;
      this.second = second;
   }

   public int getClassIndex() {
      return this.first;
   }

   public int getNameAndTypeIndex() {
      return this.second;
   }

   public int getTag() {
      return 9;
   }

   /**
    * The tag comes from getTag, so a subclass that overrides it writes its own tag through this
    * method.
    */
   public void write(DataOutputStream out) throws IOException {
      out.writeByte(getTag());
      out.writeShort(this.first);
      out.writeShort(this.second);
   }

   /**
    * Tags must also match, so a subclass with another tag never equals this one.
    */
   public boolean equals(Object obj) {
      return obj instanceof ConstantFieldref && ((ConstantPoolEntry) obj).getTag() == getTag() && ((ConstantFieldref) obj).first == this.first && ((ConstantFieldref) obj).second == this.second;
   }

   /**
    * Class 3 and name-and-type 4 give 589824 + 768 + 4 = 590596.
    */
   public int hashCode() {
      return getTag() * 65536 + this.first * 256 + this.second;
   }

   public String toString() {
      return "FieldRef: class=" + this.first + " : nameAndType=" + this.second;
   }
}
