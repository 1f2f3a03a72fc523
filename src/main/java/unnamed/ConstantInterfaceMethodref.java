package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A method of an interface; ClassFile reads it as a method reference.
 */
public class ConstantInterfaceMethodref extends ConstantMethodref {
   public ConstantInterfaceMethodref(DataInputStream in) throws IOException {
      super(in);
   }

   public ConstantInterfaceMethodref(int classIndex, int nameAndTypeIndex) {
      super(classIndex, nameAndTypeIndex);
   }

   /**
    * Overrides tag 10 of the base, so write puts out 11. equals never matches a plain method
    * reference with the same indices.
    */
   public int getTag() {
      return 11;
   }

   public String toString() {
      return "Interface" + super.toString();
   }
}
