package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A method_info of the class file.
 */
public class MethodInfo extends FieldInfo {
   public MethodInfo(int accessFlags, int nameIndex, int descriptorIndex, int attributesCount, Attribute[] attributes) {
      super(accessFlags, nameIndex, descriptorIndex, attributesCount, attributes);
   }

   public MethodInfo(DataInputStream stream, ConstantPoolEntry[] constantPool) throws IOException {
      super(stream, constantPool);
   }

   // Sets the code of the first Code attribute; a method without one is left as it is.
   public void setCode(int[] code, int length, ClassFile classFile) {
      // Only the first CodeAttribute is changed; any later one keeps its code.
      for (int i = 0; i < this.attributesCount; ++i) {
         if (this.attributes[i] instanceof CodeAttribute) {
            ((CodeAttribute) this.attributes[i]).setCode(code, length);
            return;
         }
      }
   }
}
