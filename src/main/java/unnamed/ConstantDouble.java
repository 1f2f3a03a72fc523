/*
 * Double constant (tag 6): a tag byte followed by the eight-byte big-endian IEEE value, kept as a
 * double.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConstantDouble extends ConstantPoolEntry {
   private double value;

   public ConstantDouble(DataInputStream in) throws IOException {
      this.value = in.readDouble();
   }

   public ConstantDouble(double value) {
      this.value = value;
   }

   public double getDouble() {
      return this.value;
   }

   public int getTag() {
      return 6;
   }

   public void write(DataOutputStream out) throws IOException {
      out.writeByte(6);
      out.writeDouble(this.value);
   }

   /**
    * Compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ, unlike with ==.
    */
   public boolean equals(Object obj) {
      return obj instanceof ConstantDouble && Double.doubleToLongBits(((ConstantDouble) obj).value) == Double.doubleToLongBits(this.value);
   }

   /**
    * Keeps only the low 32 bits of the bit pattern.
    */
   public int hashCode() {
      return (int) Double.doubleToLongBits(this.value);
   }

   public String toString() {
      return "Double: value=" + this.value;
   }
}
