package unnamed;

/**
 * A method reference, to be added to the constant pool.
 */
public class MethodRef {
   public ClassRef owner;
   public ClassRef returnType;
   public String name;
   public ClassRef[] parameterTypes;

   /**
    * The owner comes first here, while FieldRef takes it last.
    */
   public MethodRef(ClassRef owner, ClassRef returnType, String name, ClassRef[] parameterTypes) {
      this.owner = owner;
      this.returnType = returnType;
      this.name = name;
      this.parameterTypes = parameterTypes;
   }
}
