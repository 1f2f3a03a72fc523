/*
 * String helpers built on StringBuffer and StringTokenizer: joining, repeated replacement in a
 * String or in place in a StringBuffer, ASCII character tests, a number test and splitting. The
 * one-argument constructor is the only use as an instance. It cuts a member descriptor from the
 * right, at the last ')', then the last '(', then the last '/'.
 */
package unnamed;

import java.util.StringTokenizer;
import java.util.Vector;

public class TextUtils
{
   /**
    * All four fields stay null after the no-argument constructor.
    */
   String returnType;
   String descriptor;
   String memberName;
   String ownerClass;

   // splits "owner/name(params)return" into its parts
   public TextUtils(String descriptor) {
      this.returnType = "";
      this.descriptor = "";
      this.memberName = "";
      this.ownerClass = "";
      // Example: "java/lang/String/valueOf(I)Ljava/lang/String;" gives returnType
      // "Ljava/lang/String;", descriptor "I", memberName "valueOf" and ownerClass
      // "java/lang/String". Text without a ')' makes substring(0, -1) throw.
      int at = descriptor.lastIndexOf(')');
      this.returnType = descriptor.substring(at + 1);
      descriptor = descriptor.substring(0, at);
      at = descriptor.lastIndexOf('(');
      this.descriptor = descriptor.substring(at + 1);
      descriptor = descriptor.substring(0, at);
      at = descriptor.lastIndexOf('/');
      this.memberName = descriptor.substring(at + 1);
      descriptor = descriptor.substring(0, at);
      this.ownerClass = descriptor;
   }

   public TextUtils() {
   }

   public static String join(String separator, Object[] elements) {
      StringBuffer result = new StringBuffer();

      for (int i = 0; i < elements.length; ++i) {
         // A null element is appended as "null", and an empty array yields "".
         result.append(elements[i]);
         if (i != elements.length - 1) {
            result.append(separator);
         }
      }

      return result.toString();
   }

   public static String replaceAll(String str, String search, String replacement) {
      int from = 0;
      do {
         int start;
         // Stops when search is empty or equals replacement; the search goes on after each
         // replacement, so a replacement holding the search text is not searched again.
         if ((start = str.indexOf(search, from)) >= 0 && !search.equals(replacement) && search.length() != 0) {
            String head = str.substring(0, start);
            head = head + replacement;
            str = head + str.substring(start + search.length());
            // Example: "aa" with "a" replaced by "ab" gives "abab".
            from = head.length();
         } else {
            return str;
         }
      } while (true);
   }

   public static boolean isLetter(char ch) {
      return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
   }

   public static boolean isNumberChar(char ch) {
      // '.' counts here, so isWordChar accepts letters, ASCII digits and dots.
      return (ch >= '0' && ch <= '9') || ch == '.';
   }

   public static boolean isWordChar(char ch) {
      return isLetter(ch) || isNumberChar(ch);
   }

   public static boolean isWhitespace(char ch) {
      return " \n\r\t\f".indexOf(ch) != -1;
   }

   public static boolean isNumber(String str) {
      try {
         // parseDouble trims whitespace and also accepts forms such as "1e3" or "NaN"; null throws
         // a NullPointerException, which is not caught.
         Double.parseDouble(str);
         return true;
      } catch (NumberFormatException nfe) {
         return false;
      }
   }

   public static void replaceInBuffer(StringBuffer buffer, String search, String replacement) {
      int from = 0;
      do {
         int location;
         if (!search.equals(replacement) && search.length() != 0) {
            // the search goes on after the last replacement
            if ((location = buffer.toString().indexOf(search, from)) < 0) {
               return;
            }

            buffer.delete(location, location + search.length());
            buffer.insert(location, replacement);
            // Example: the buffer "a-b-c" with "-" replaced by "+" becomes "a+b+c" in place.
            from = location + replacement.length();
         } else {
            return;
         }
      } while (true);
   }

   public static String[] split(String text, String delimiter) {
      // Each character of delimiter is a separator and empty tokens are dropped, so split("a::b",
      // ":") gives {"a", "b"}.
      StringTokenizer st = new StringTokenizer(text, delimiter);
      Vector<String> tokens = new Vector<String>();

      while (st.hasMoreTokens()) {
         tokens.addElement(st.nextToken());
      }

      String[] result = new String[tokens.size()];
      tokens.copyInto(result);
      return result;
   }
}
