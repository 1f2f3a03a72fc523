/*
 * UTF8 constant (tag 1): text read and written in DataInput's modified UTF-8, a u2 byte length
 * followed by the bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConstantUtf8 extends ConstantPoolEntry {
   private String string;

   public ConstantUtf8(DataInputStream in) throws IOException {
      this.string = in.readUTF();
   }

   public ConstantUtf8(String string) {
      this.string = string;
   }

   public String getString() {
      return this.string;
   }

   public int getTag() {
      return 1;
   }

   public void write(DataOutputStream out) throws IOException {
      out.writeByte(1);
      // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
      out.writeUTF(this.string);
   }

   /**
    * Compared by content, so two entries with equal text are equal.
    */
   public boolean equals(Object obj) {
      return obj instanceof ConstantUtf8 && ((ConstantUtf8) obj).string.equals(this.string);
   }

   public int hashCode() {
      return this.string.hashCode();
   }

   public String toString() {
      return "UTF8: value=" + this.string;
   }
}
