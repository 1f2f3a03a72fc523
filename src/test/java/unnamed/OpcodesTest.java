/*
 * Checks the opcode table helpers on hand-built code arrays: names and opcodes map back and forth,
 * switch and wide lengths are measured, branch offsets are decoded, stack effects are counted and
 * local indexes are read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OpcodesTest {

   private static int[] code(int... bytes) {
      return bytes;
   }

   // A switch at pc: opcode, padding from offset 0, the 32-bit words, then 4 spare bytes.
   private static int[] switchAt(int pc, int op, int... words) {
      // First multiple of 4 after the opcode byte: pc 0, 1, 2 and 3 all give 4.
      int start = (pc + 4) & ~3;
      int[] c = new int[start + 4 * words.length + 4];
      c[pc] = op;
      for (int i = 0; i < words.length; i++) {
         for (int b = 0; b < 4; b++) {
            // Each word is written big-endian, its high byte first.
            c[start + 4 * i + b] = words[i] >>> (24 - 8 * b) & 0xff;
         }
      }
      return c;
   }

   @Test
   public void namesRoundTrip() {
      // Every opcode from 0 to 0xc9 must give a name that maps back to it.
      for (int op = 0; op <= 0xc9; op++) {
         assertEquals(Opcodes.opcodeName(op), op, Opcodes.opcodeFor(Opcodes.opcodeName(op)));
      }
      // "wide&iinc" maps to the wide prefix, an unknown name gives 0, and getName with true drops
      // the _0 or _m1 of short forms but keeps underscores that belong to the name.
      assertEquals(0xc4, Opcodes.opcodeFor("wide&iinc"));
      assertEquals(0, Opcodes.opcodeFor("aload_9"));
      assertEquals("aload", Opcodes.getName(0x2a, true));
      assertEquals("iconst", Opcodes.getName(0x02, true));
      assertEquals("if_icmpeq", Opcodes.getName(0x9f, true));
      assertEquals("goto_w", Opcodes.getName(0xc8, true));
   }

   @Test
   public void instructionLengthOfSwitchesAndWide() {
      // tableswitch 1..2: default, low, high and two targets after the padding
      assertEquals(24, Opcodes.instructionLength(switchAt(0, 0xaa, 9, 1, 2, 9, 9), 0));
      // From pc 2 the words still start at 4: 2 bytes up to them plus 5 words of 4 give 22.
      assertEquals(22, Opcodes.instructionLength(switchAt(2, 0xaa, 9, 1, 2, 9, 9), 2));
      // lookupswitch: default, count, then (match, target) pairs
      assertEquals(19, Opcodes.instructionLength(switchAt(1, 0xab, 9, 1, 5, 9), 1));
      // Words start at 4 after pc 3: 1 byte plus 6 words (default, count 2, two pairs) give 25.
      assertEquals(25, Opcodes.instructionLength(switchAt(3, 0xab, 9, 2, 5, 9, 6, 9), 3));
      // A wide iinc takes 6 bytes and a wide lload 4.
      assertEquals(6, Opcodes.instructionLength(code(0xc4, 0x84, 1, 44, 0, 1), 0));
      assertEquals(4, Opcodes.instructionLength(code(0xc4, 0x16, 1, 44), 0));
   }

   @Test
   public void jumpOffsets() {
      // 0xfffd read as signed 16 bits is -3.
      assertEquals(-3, Opcodes.jumpOffset(code(0, 0, 0xa7, 0xff, 0xfd), 2));
      // goto_w reads 32 bits: 0xfffeee90 is -70000.
      assertEquals(-70000, Opcodes.jumpOffset(code(0xc8, 0xff, 0xfe, 0xee, 0x90), 0));
      // sipush is no jump, so its operand gives no offset.
      assertEquals(0, Opcodes.jumpOffset(code(0x11, 0xff, 0xfd), 0));
   }

   @Test
   public void stackEffects() {
      // lconst_0 pushes 2 slots, pop2 drops 2 and dup_x1 adds 1.
      assertEquals(2, Opcodes.stackEffect(code(0x09), 0));
      assertEquals(-2, Opcodes.stackEffect(code(0x58), 0));
      assertEquals(1, Opcodes.stackEffect(code(0x5a), 0));
      assertEquals(0xbeef, Opcodes.stackEffect(code(0xb6, 0, 1), 0));
      // multianewarray with 3 dimensions pops 3 counts and pushes 1 array.
      assertEquals(-2, Opcodes.stackEffect(code(0xc5, 0, 1, 3), 0));
      assertEquals(2, Opcodes.stackEffect(code(0xc4, 0x16, 1, 44), 0));
   }

   @Test
   public void localIndexes() {
      // For a long or double the index given is the pair's upper slot: dload_3 and lload 3 both
      // give 4.
      assertEquals(4, Opcodes.localIndexAt(code(0x29), 0));
      assertEquals(4, Opcodes.localIndexAt(code(0x16, 3), 0));
      assertEquals(7, Opcodes.localIndexAt(code(0x84, 7, 1), 0));
      // wide iinc takes a 16-bit index: 1 and 44 give 256 + 44 = 300.
      assertEquals(300, Opcodes.localIndexAt(code(0xc4, 0x84, 1, 44, 0, 1), 0));
      assertEquals(-1, Opcodes.localIndexAt(code(0x60), 0));
   }
}
