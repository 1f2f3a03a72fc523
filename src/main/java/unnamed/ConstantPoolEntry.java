/*
 * Abstract base for entries that report a tag, write themselves in binary to a DataOutputStream,
 * and must supply their own equality and text form. The static parse rebuilds an entry from its
 * text form. parseKind picks the subclass by the prefix of the first ':'-separated part and reads
 * its numbers, and parse turns any runtime failure into null.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ConstantPoolEntry
{
   public abstract int getTag();

   public abstract void write(DataOutputStream stream) throws IOException;

   /**
    * Redeclaring equals and toString as abstract forces every concrete subclass to override them
    * rather than inherit Object's versions.
    */
   public abstract boolean equals(Object obj);

   public abstract String toString();

   /**
    * Reads "Kind: a=.. : b=.."; each number is the text after the last '=' in its part. Unknown
    * kinds and text that does not parse give null.
    */
   public static ConstantPoolEntry parse(String text) {
      try {
         return parseKind(text);
      } catch (RuntimeException e) {
         return null;
      }
   }

   /**
    * Returns null for an unrecognized kind, while a missing part or a bad number throws, which
    * parse catches. Example: "FieldRef: class=3 : nat=7" splits into "FieldRef", " class=3 " and "
    * nat=7", giving 3 and 7.
    */
   private static ConstantPoolEntry parseKind(String text) {
      ConstantPoolEntry entry = null;
      // StringTokenizer drops empty tokens, so "::" counts as one separator, and empty text gives
      // no parts, making parts[0] throw.
      String[] parts = TextUtils.split(text, ":");
      if (parts[0].startsWith("Class")) {
         // Class reads the number after the last '=' of the whole text, not of parts[1].
         entry = new ClassInfo(Integer.parseInt(text.substring(text.lastIndexOf('=') + 1).trim()));
      } else if (parts[0].startsWith("FieldRef")) {
         entry = new ConstantFieldref(Integer.parseInt(parts[1].substring(parts[1].lastIndexOf('=') + 1).trim()), Integer.parseInt(parts[2].substring(parts[2].lastIndexOf('=') + 1).trim()));
      } else if (parts[0].startsWith("MethodRef")) {
         entry = new ConstantMethodref(Integer.parseInt(parts[1].substring(parts[1].lastIndexOf('=') + 1).trim()), Integer.parseInt(parts[2].substring(parts[2].lastIndexOf('=') + 1).trim()));
      } else if (parts[0].startsWith("InterfaceMethodRef")) {
         entry = new ConstantInterfaceMethodref(Integer.parseInt(parts[1].substring(parts[1].lastIndexOf('=') + 1).trim()), Integer.parseInt(parts[2].substring(parts[2].lastIndexOf('=') + 1).trim()));
      } else if (parts[0].startsWith("Long")) {
         entry = new ConstantLong(Long.parseLong(parts[1].substring(parts[1].lastIndexOf('=') + 1).trim()));
      } else if (parts[0].startsWith("Integer")) {
         entry = new ConstantInteger(Integer.parseInt(parts[1].substring(parts[1].lastIndexOf('=') + 1).trim()));
      } else if (parts[0].startsWith("Double")) {
         entry = new ConstantDouble(Double.parseDouble(parts[1].substring(parts[1].lastIndexOf('=') + 1).trim()));
      } else if (parts[0].startsWith("Float")) {
         entry = new ConstantFloat(Float.parseFloat(parts[1].substring(parts[1].lastIndexOf('=') + 1).trim()));
      } else if (parts[0].startsWith("String")) {
         entry = new ConstantString(Integer.parseInt(parts[1].substring(parts[1].lastIndexOf('=') + 1).trim()));
      } else if (parts[0].startsWith("NameAndType")) {
         entry = new ConstantNameAndType(Integer.parseInt(parts[1].substring(parts[1].lastIndexOf('=') + 1).trim()), Integer.parseInt(parts[2].substring(parts[2].lastIndexOf('=') + 1).trim()));
      } else if (parts[0].startsWith("UTF8")) {
         // UTF8 text is all after the first '=', untrimmed, ':' and '=' included.
         int eq = text.indexOf('=');
         if (eq > 0) entry = new ConstantUtf8(text.substring(eq + 1));
      }

      return entry;
   }
}
