/*
 * Tests the assembler and disassembler together on the compiled bytes of the nested Sample class.
 * A method is read into a ClassFile, disassembled to text and assembled back into the same method
 * slot. The tests then compare the recomputed max stack and locals with javac's values and check
 * that a class with its try removed still loads. They also check the listing's signed operands and
 * how .define names are replaced.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class AssemblerTest {
   /** Code whose max stack javac knows, and signed operands. */
   static class Sample {
      int n;

      /**
       * An endless loop, so the code ends in a backward jump.
       */
      void spin() {
         for (;;) {
            n++;
         }
      }

      // the deepest code is in cases that only the switches reach
      int cases(int k) {
         // Dense keys 1..3 and sparse keys 1 and 1000 give javac reason to use both switch forms,
         // so the stack walk must follow the targets of each.
         switch (k) {
            case 1: n = 1; break;
            case 2: n = Math.max(n, Math.min(n + 1, Math.abs(n * 2 + n))); break;
            case 3: n = 3; break;
         }
         switch (k) {
            case 1: n = 1; break;
            case 1000: n = Math.max(n, Math.min(n + 1, Math.abs(n * 2 + n))); break;
         }
         return n;
      }

      /**
       * The deepest code is in the catch, which only the exception table reaches, with the
       * exception on the stack.
       */
      int handler(Object p) {
         try {
            n = p.hashCode();
         } catch (RuntimeException e) {
            n = Math.max(n, Math.min(n + 1, Math.abs(n * 2 + n)));
         }
         return n;
      }

      static boolean flag;

      // a goto right after a return, then a handler
      static String find(String[] a, String k) {
         if (!flag) {
            try {
               for (int i = 0; i < a.length - 1; i++) {
                  if (k.equals(a[i])) {
                     String n = a[i + 1];
                     if (n.equals(k)) continue;
                     return n.toUpperCase();
                  }
               }
            } catch (Throwable t) { flag = true; }
         }
         return null;
      }

      // arguments that the code never reads
      static int unread(int n, long m) {
         // Max locals must still count n and the two slots of m, 3 in all, though the code touches
         // none.
         return 7;
      }

      int signed(int i) {
         // i-- and -= 1000 become iinc with -1 and, being out of byte range, a wide iinc with
         // -1000; * -7 pushes -7 with bipush.
         i--;
         i -= 1000;
         return i * -7;
      }
   }

   private static ClassFile sample() throws IOException {
      // Reads the nested class's own compiled bytes from the classpath beside this test class.
      InputStream in = AssemblerTest.class.getResourceAsStream("AssemblerTest$Sample.class");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0;)
         out.write(b);
      ClassFile c = new ClassFile();
      c.read(new DataInputStream(new java.io.ByteArrayInputStream(out.toByteArray())));
      return c;
   }

   private static int method(ClassFile c, String name) {
      // Gives the method's index in the class, or -1 if no method has that name.
      return Arrays.asList(c.getMethodNames()).indexOf(name);
   }

   private static String disassemble(ClassFile c, int m) {
      MethodDisassembler d = new MethodDisassembler(c);
      d.disassemble(m);
      return d.getListing();
   }

   @Test
   public void assembledCodeGetsTheMaxStackJavacGaveItAfterLoopsSwitchesAndHandlers() throws IOException {
      ClassFile c = sample();
      for (String name : new String[] { "spin", "cases", "handler", "find", "unread" }) {
         int m = method(c, name);
         int stack = c.getMaxStack(m), locals = c.getMaxLocals(m);
         // Assembling replaces method m's code and recomputes its max stack and locals, which must
         // match javac's values saved above.
         new Assembler(c).assemble(disassemble(c, m), m);
         assertEquals(name, stack, c.getMaxStack(m));
         assertEquals(name, locals, c.getMaxLocals(m));
      }
      // a loop whose test is at the bottom, as a user types it
      int m = method(c, "unread");
      // A loop summing i * i: iload_1, iload_2, iload_2 before imul leave 3 values on the stack,
      // the most the code reaches.
      new Assembler(c).assemble("iconst_0\nistore_1\niconst_1\nistore_2\ngoto Test\nBody:\niload_1\niload_2\niload_2\nimul\n"
            + "iadd\nistore_1\niinc 2 1\nTest:\niload_2\niload_0\nif_icmple Body\niload_1\nireturn", m);
      assertEquals(3, c.getMaxStack(m));
   }

   @Test
   public void codeWithItsTryRemovedGivesAClassTheJvmTakes() throws IOException {
      ClassFile c = sample();
      int m = method(c, "handler");
      // The .try, .endtry and .catch lines are dropped, so the code stays but the exception table
      // ends up empty.
      new Assembler(c).assemble(disassemble(c, m).replaceAll("\\.(try|endtry|catch).*\n", ""), m);
      assertEquals(0, c.getExceptionTable(m).length);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      c.write(new DataOutputStream(out));
      byte[] b = out.toByteArray();
      new ClassLoader() {
         {
            // defineClass throws if the JVM rejects the written bytes, which fails the test; a
            // null name is taken from the bytes.
            defineClass(null, b, 0, b.length);
         }
      };
   }

   @Test
   public void disassemblyShowsSignedConstantsAndIncrements() throws IOException {
      ClassFile c = sample();
      assertEquals(".var 0 = this\niinc 1 -1\nwide&iinc 1 -1000\niload_1\nbipush -7\nimul\nireturn",
            disassemble(c, method(c, "signed")));
   }

   /**
    * The timeout fails a define that keeps expanding, as Object into java.lang.Object would,
    * instead of letting it hang.
    */
   @Test(timeout = 20000)
   public void definesKeepTheirValuesWhereANameBeginsAnotherOrItsOwnValue() throws IOException {
      ClassFile c = sample();
      int m = method(c, "spin");
      // _jmm begins _jmme and _jmi begins _jmif, so a prefix match would corrupt the longer names.
      new Assembler(c).assemble(".define _jmme javax.microedition.media\n.define _jmm javax.microedition.midlet\n"
            + ".define _jmi javax.microedition.io\n.define _jmif javax.microedition.io.file\n"
            + "new _jmme.Player\nnew _jmm.MIDlet\nnew _jmif.FileConnection\nnew _jmi.Connection\n"
            // a value that holds its own name
            + ".define Object java.lang.Object\nnew Object\nreturn", m);
      int[] code = c.getCode(m);
      String[] names = new String[5];
      // Each new is 3 bytes, an opcode then a big-endian pool index, so instruction i holds its
      // index in bytes 3i + 1 and 3i + 2.
      for (int i = 0; i < 5; i++)
         names[i] = c.getClassNameAt(code[3 * i + 1] << 8 | code[3 * i + 2]);
      assertEquals("[javax.microedition.media.Player, javax.microedition.midlet.MIDlet,"
            + " javax.microedition.io.file.FileConnection, javax.microedition.io.Connection, java.lang.Object]",
            Arrays.toString(names));
   }
}
