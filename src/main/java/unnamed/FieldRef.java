package unnamed;

/**
 * A field reference, to be added to the constant pool.
 */
public class FieldRef {
   public ClassRef type;
   public String name;
   public ClassRef owner;

   /**
    * Arguments run type, name, owner; MethodRef takes the owner first.
    */
   public FieldRef(ClassRef type, String name, ClassRef owner) {
      this.type = type;
      this.name = name;
      this.owner = owner;
   }
}
