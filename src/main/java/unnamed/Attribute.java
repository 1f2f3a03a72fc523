package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute of a class, field or method. Attributes other than Code keep their body as raw
 * bytes.
 */
public class Attribute {
   public int nameIndex;
   public int length;
   private byte[] info;

   public Attribute(int nameIndex, int length) {
      this.nameIndex = nameIndex;
      this.length = length;
   }

   // The name index is already read; this reads the u4 length only.
   public Attribute(DataInputStream stream, int nameIndex) throws IOException {
      this.nameIndex = nameIndex;
      this.length = stream.readInt();
   }

   /**
    * Writes the six-byte header, then info when there is one. An attribute built from a name and
    * length alone writes only the header.
    */
   public void write(DataOutputStream stream) throws IOException {
      stream.writeShort(this.nameIndex);
      stream.writeInt(this.length);
      if (this.info != null) {
         stream.write(this.info);
      }
   }

   /**
    * Reads one attribute. Only a name entry that is the Utf8 string "Code" gives a CodeAttribute;
    * any other name keeps its body as raw bytes.
    */
   public static Attribute read(DataInputStream stream, ConstantPoolEntry[] constantPool) throws IOException {
      int nameIndex = stream.readUnsignedShort();
      // An index beyond the pool throws ArrayIndexOutOfBoundsException. An empty slot is not a
      // Utf8 and is read as raw.
      ConstantPoolEntry name = constantPool[nameIndex];
      if (name instanceof ConstantUtf8 && ((ConstantUtf8) name).getString().equals("Code")) {
         return new CodeAttribute(stream, nameIndex, constantPool);
      }
      Attribute attribute = new Attribute(stream, nameIndex);
      // The u4 length is held in a signed int, so a length of 2^31 or more gives
      // NegativeArraySizeException.
      attribute.info = new byte[attribute.length];
      stream.readFully(attribute.info);
      return attribute;
   }
}
