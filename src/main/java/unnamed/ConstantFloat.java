/*
 * Float constant (tag 4): a tag byte followed by the four-byte big-endian IEEE value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConstantFloat extends ConstantPoolEntry {
   private float value;

   public ConstantFloat(DataInputStream in) throws IOException {
      this.value = in.readFloat();
   }

   public ConstantFloat(float value) {
      this.value = value;
   }

   public float getFloat() {
      return this.value;
   }

   public int getTag() {
      return 4;
   }

   public void write(DataOutputStream out) throws IOException {
      out.writeByte(4);
      out.writeFloat(this.value);
   }

   /**
    * Compared by the bits from floatToIntBits, so NaN equals NaN while 0.0f and -0.0f differ.
    */
   public boolean equals(Object obj) {
      return obj instanceof ConstantFloat && Float.floatToIntBits(((ConstantFloat) obj).value) == Float.floatToIntBits(this.value);
   }

   /**
    * The bit pattern itself, the same bits that equals compares.
    */
   public int hashCode() {
      return Float.floatToIntBits(this.value);
   }

   public String toString() {
      return "Float: value=" + this.value;
   }
}
