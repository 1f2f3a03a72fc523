package unnamed;

/**
 * A class named by its name, to be added to the constant pool.
 */
public class ClassRef {
   public String name;
   public boolean isInterface;

   /**
    * A class named without a flag is taken as not an interface.
    */
   public ClassRef(String name) {
      this(name, false);
   }

   public ClassRef(String name, boolean isInterface) {
      this.name = name;
      this.isInterface = isInterface;
   }
}
