/*
 * Holds a method's Code attribute: the stack and local limits, the bytecode as one int per
 * unsigned byte, the exception table and nested attributes. The stream constructor reads these in
 * class-file order, and write emits them in the same order after the header written by the
 * superclass. setCode and setExceptionTable keep the inherited length field in step with the byte
 * size of what they replace, so a later write stays consistent. The public constructor builds a
 * body of a single code byte with no exception entries or nested attributes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CodeAttribute extends Attribute {

   /**
    * Public, so callers may change it directly; write emits only its low 16 bits.
    */
   public int maxStack;
   public int maxLocals;
   /**
    * Kept equal to code.length by the stream constructor, the public constructor and setCode;
    * write uses this count, not the array length.
    */
   private int codeLength;
   private int[] code;
   private int exceptionTableLength;
   private ExceptionEntry[] exceptionTable;
   private int attributeCount;
   private Attribute[] attributes;


   private CodeAttribute(int nameIndex, int type, int maxStack, int maxLocals, int codeLength, int[] code, int exceptionTableLength, ExceptionEntry[] exceptionTable, int attributeCount, Attribute[] attributes) {
      super(nameIndex, 13);
      this.maxStack = 0;
      this.maxLocals = 0;
      this.codeLength = 1;
      this.code = code;
      this.exceptionTableLength = 0;
      this.exceptionTable = exceptionTable;
      this.attributeCount = 0;
      this.attributes = attributes;
   }

   public CodeAttribute(int nameIndex) {
      this(nameIndex, 13, 0, 0, 1, new int[]{177}, 0, new ExceptionEntry[0], 0, new Attribute[0]);
   }

   /**
    * Reads the fields that follow the attribute header, in class-file order. code_length is a
    * four-byte count but is rejected outside 0 to 65535 before the array is allocated, so a
    * corrupt length cannot request a huge array. Nested attributes are decoded by Attribute.read
    * against the same constant pool.
    */
   CodeAttribute(DataInputStream stream, int nameIndex, ConstantPoolEntry[] constantPool) throws IOException {
      super(stream, nameIndex);
      this.maxStack = stream.readUnsignedShort();
      this.maxLocals = stream.readUnsignedShort();
      this.codeLength = stream.readInt();
      if (this.codeLength < 0 || this.codeLength > 65535) {
         throw new IOException("Invalid code length: " + this.codeLength);
      }
      this.code = new int[this.codeLength];

      for (int i = 0; i < this.codeLength; ++i) {
         this.code[i] = stream.readUnsignedByte();
      }

      this.exceptionTableLength = stream.readUnsignedShort();
      this.exceptionTable = new ExceptionEntry[this.exceptionTableLength];

      for (int i = 0; i < this.exceptionTableLength; ++i) {
         this.exceptionTable[i] = new ExceptionEntry(stream);
      }

      this.attributeCount = stream.readUnsignedShort();
      this.attributes = new Attribute[this.attributeCount];

      for (int i = 0; i < this.attributeCount; ++i) {
         this.attributes[i] = Attribute.read(stream, constantPool);
      }

   }

   public final int[] getCode() {
      return this.code;
   }

   /**
    * Copies the first codeLength values of newCode, which must hold at least that many, and shifts
    * the attribute length by the size change: replacing a 10-byte body with a 14-byte one adds 4.
    */
   public final void setCode(int[] newCode, int codeLength) {
      this.code = new int[codeLength];
      System.arraycopy(newCode, 0, this.code, 0, this.code.length);
      this.length += codeLength - this.codeLength;
      this.codeLength = codeLength;
   }

   /**
    * Returns a new array holding the same entry objects, so reordering the result does not affect
    * this attribute but changing an entry does.
    */
   public final ExceptionEntry[] getExceptionTable() {
      ExceptionEntry[] copy = new ExceptionEntry[this.exceptionTable.length];
      System.arraycopy(this.exceptionTable, 0, copy, 0, copy.length);
      return copy;
   }

   /**
    * An entry in slot 0 whose three pcs are all zero acts as a clear marker: the table is emptied
    * whatever count says, and each removed entry takes its 8 bytes (four 16-bit fields) off the
    * length. entries must have at least one element.
    */
   public final void setExceptionTable(ExceptionEntry[] entries, int count, ClassFile classFile) {
      if (entries[0].startPc == 0 && entries[0].endPc == 0 && entries[0].handlerPc == 0) {
         this.length -= 8 * this.exceptionTableLength;
         this.exceptionTable = new ExceptionEntry[0];
         this.exceptionTableLength = 0;
      } else {
         for (int i = 0; i < count; ++i) {
            ExceptionEntry entry = entries[i];
            // Each handler inside the code raises maxStack to the depth StackAnalyzer computes
            // from that handler, plus one slot for the exception object the handler starts with.
            if (entry.handlerPc < this.code.length) {
               this.maxStack = Math.max(this.maxStack, StackAnalyzer.computeMaxStack(this.code, entry.handlerPc, classFile) + 1);
            }
         }

         this.exceptionTable = new ExceptionEntry[count];
         System.arraycopy(entries, 0, this.exceptionTable, 0, this.exceptionTable.length);
         // Going from 2 entries to 3 adds 8 bytes to the length; shrinking the table subtracts in
         // the same way.
         this.length += 8 * (count - this.exceptionTableLength);
         this.exceptionTableLength = count;
      }
   }

   /**
    * Writes the fields in the order the stream constructor reads them.
    */
   public final void write(DataOutputStream stream) throws IOException {
      super.write(stream);
      stream.writeShort(this.maxStack);
      stream.writeShort(this.maxLocals);
      stream.writeInt(this.codeLength);

      for (int i = 0; i < this.codeLength; ++i) {
         stream.writeByte(this.code[i]);
      }

      stream.writeShort(this.exceptionTableLength);

      for (int i = 0; i < this.exceptionTableLength; ++i) {
         ExceptionEntry entry = this.exceptionTable[i];
         stream.writeShort(entry.startPc);
         stream.writeShort(entry.endPc);
         stream.writeShort(entry.handlerPc);
         stream.writeShort(entry.catchType);
      }

      stream.writeShort(this.attributeCount);

      for (int i = 0; i < this.attributeCount; ++i) {
         this.attributes[i].write(stream);
      }

   }
}
