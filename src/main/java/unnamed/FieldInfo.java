/*
 * Holds one field entry of a class file, and is moved between its stream form and these fields.
 * The stream constructor reads four unsigned 16-bit values and then that many attributes, decoding
 * each one against the constant pool. write emits the same values in the same order, so a read
 * followed by a write keeps the layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A field_info of the class file; MethodInfo shares its layout.
 */
public class FieldInfo {
   public int accessFlags;
   public int nameIndex;
   public int descriptorIndex;
   /**
    * write walks this count, not attributes.length, so after the array is edited the two must
    * agree.
    */
   public int attributesCount;
   public Attribute[] attributes;

   public FieldInfo(int accessFlags, int nameIndex, int descriptorIndex, int attributesCount, Attribute[] attributes) {
      this.accessFlags = accessFlags;
      this.nameIndex = nameIndex;
      this.descriptorIndex = descriptorIndex;
      this.attributesCount = attributesCount;
      this.attributes = attributes;
   }

   public FieldInfo(DataInputStream stream, ConstantPoolEntry[] constantPool) throws IOException {
      this.accessFlags = stream.readUnsignedShort();
      this.nameIndex = stream.readUnsignedShort();
      this.descriptorIndex = stream.readUnsignedShort();
      this.attributesCount = stream.readUnsignedShort();
      this.attributes = new Attribute[this.attributesCount];
      for (int i = 0; i < this.attributesCount; ++i) {
         this.attributes[i] = Attribute.read(stream, constantPool);
      }
   }

   public void write(DataOutputStream stream) throws IOException {
      // writeShort keeps only the low 16 bits of each int.
      stream.writeShort(this.accessFlags);
      stream.writeShort(this.nameIndex);
      stream.writeShort(this.descriptorIndex);
      stream.writeShort(this.attributesCount);
      for (int i = 0; i < this.attributesCount; ++i) {
         this.attributes[i].write(stream);
      }
   }
}
