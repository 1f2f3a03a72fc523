package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A constant of the later class-file versions (method handle, method type, dynamic,
 * invokedynamic, module, package), kept as read so that it is written back unchanged.
 */
public class ConstantRaw extends ConstantPoolEntry {
   private int tag;
   private byte[] body;

   /**
    * The tag byte is already read and passed in. Only the body is read here.
    */
   public ConstantRaw(int tag, DataInputStream in) throws IOException {
      this.tag = tag;
      // method handle: kind and index; dynamic and invokedynamic: two indices; the rest: one index
      this.body = new byte[tag == 15 ? 3 : tag == 17 || tag == 18 ? 4 : 2];
      in.readFully(this.body);
   }

   public int getTag() {
      return this.tag;
   }

   public void write(DataOutputStream out) throws IOException {
      out.writeByte(this.tag);
      out.write(this.body);
   }

   public boolean equals(Object obj) {
      // one tag, one body length
      if (!(obj instanceof ConstantRaw) || ((ConstantRaw) obj).tag != this.tag) return false;
      for (int i = 0; i < this.body.length; i++)
         if (((ConstantRaw) obj).body[i] != this.body[i]) return false;
      return true;
   }

   public int hashCode() {
      int h = this.tag;
      // Tag 16 with body 00 05 hashes to (16 * 31 + 0) * 31 + 5 = 15381. Bytes are signed, so
      // those over 127 add negative amounts.
      for (int i = 0; i < this.body.length; i++) h = h * 31 + this.body[i];
      return h;
   }

   public String toString() {
      return "Raw: tag=" + this.tag;
   }
}
