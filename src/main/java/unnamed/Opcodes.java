package unnamed;

/**
 * Tables over the JVM instruction set, 0x00 (nop) to 0xc9 (jsr_w). Code arrays hold unsigned
 * byte values 0..255 as ints.
 */
public final class Opcodes {

   /**
    * The index is the opcode, so the table must stay dense: 202 names for 0x00..0xc9.
    */
   private static final String[] NAMES = {
      "nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3", "iconst_4",
      "iconst_5", "lconst_0", "lconst_1", "fconst_0", "fconst_1", "fconst_2", "dconst_0", "dconst_1",
      "bipush", "sipush", "ldc", "ldc_w", "ldc2_w", "iload", "lload", "fload",
      "dload", "aload", "iload_0", "iload_1", "iload_2", "iload_3", "lload_0", "lload_1",
      "lload_2", "lload_3", "fload_0", "fload_1", "fload_2", "fload_3", "dload_0", "dload_1",
      "dload_2", "dload_3", "aload_0", "aload_1", "aload_2", "aload_3", "iaload", "laload",
      "faload", "daload", "aaload", "baload", "caload", "saload", "istore", "lstore",
      "fstore", "dstore", "astore", "istore_0", "istore_1", "istore_2", "istore_3", "lstore_0",
      "lstore_1", "lstore_2", "lstore_3", "fstore_0", "fstore_1", "fstore_2", "fstore_3", "dstore_0",
      "dstore_1", "dstore_2", "dstore_3", "astore_0", "astore_1", "astore_2", "astore_3", "iastore",
      "lastore", "fastore", "dastore", "aastore", "bastore", "castore", "sastore", "pop",
      "pop2", "dup", "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap",
      "iadd", "ladd", "fadd", "dadd", "isub", "lsub", "fsub", "dsub",
      "imul", "lmul", "fmul", "dmul", "idiv", "ldiv", "fdiv", "ddiv",
      "irem", "lrem", "frem", "drem", "ineg", "lneg", "fneg", "dneg",
      "ishl", "lshl", "ishr", "lshr", "iushr", "lushr", "iand", "land",
      "ior", "lor", "ixor", "lxor", "iinc", "i2l", "i2f", "i2d",
      "l2i", "l2f", "l2d", "f2i", "f2l", "f2d", "d2i", "d2l",
      "d2f", "i2b", "i2c", "i2s", "lcmp", "fcmpl", "fcmpg", "dcmpl",
      "dcmpg", "ifeq", "ifne", "iflt", "ifge", "ifgt", "ifle", "if_icmpeq",
      "if_icmpne", "if_icmplt", "if_icmpge", "if_icmpgt", "if_icmple", "if_acmpeq", "if_acmpne", "goto",
      "jsr", "ret", "tableswitch", "lookupswitch", "ireturn", "lreturn", "freturn", "dreturn",
      "areturn", "return", "getstatic", "putstatic", "getfield", "putfield", "invokevirtual", "invokespecial",
      "invokestatic", "invokeinterface", "invokedynamic", "new", "newarray", "anewarray", "arraylength", "athrow",
      "checkcast", "instanceof", "monitorenter", "monitorexit", "wide", "multianewarray", "ifnull", "ifnonnull",
      "goto_w", "jsr_w"
   };

   // Instruction length in bytes; 0 marks the two switches (170 and 171 in formatOf).
   private static final byte[] FORMATS = {
      1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 0x00
      2, 3, 2, 3, 3, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1,  // 0x10
      1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 0x20
      1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1,  // 0x30
      1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 0x40
      1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 0x50
      1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 0x60
      1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 0x70
      1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 0x80
      1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3,  // 0x90
      3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 0, 0, 1, 1, 1, 1,  // 0xa0
      1, 1, 3, 3, 3, 3, 3, 3, 3, 5, 5, 3, 2, 3, 1, 1,  // 0xb0
      3, 3, 1, 1, 6, 4, 3, 3, 5, 5                     // 0xc0
   };

   private static final int C = 0xbeef;  // stack effect depends on the constant pool
   /**
    * Real entries in EFFECTS lie in -4..2, so 9 cannot be mistaken for an effect.
    */
   private static final byte P = 9;      // marks C in EFFECTS

   // Net operand-stack change in slots; wide and multianewarray are worked out in stackEffect.
   private static final byte[] EFFECTS = {
       0,  1,  1,  1,  1,  1,  1,  1,  1,  2,  2,  1,  1,  1,  2,  2,  // 0x00
       1,  1,  1,  1,  2,  1,  2,  1,  2,  1,  1,  1,  1,  1,  2,  2,  // 0x10
       2,  2,  1,  1,  1,  1,  2,  2,  2,  2,  1,  1,  1,  1, -1,  0,  // 0x20
      -1,  0, -1, -1, -1, -1, -1, -2, -1, -2, -1, -1, -1, -1, -1, -2,  // 0x30
      -2, -2, -2, -1, -1, -1, -1, -2, -2, -2, -2, -1, -1, -1, -1, -3,  // 0x40
      -4, -3, -4, -3, -3, -3, -3, -1, -2,  1,  1,  1,  2,  2,  2,  0,  // 0x50
      -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2,  // 0x60
      -1, -2, -1, -2,  0,  0,  0,  0, -1, -1, -1, -1, -1, -1, -1, -2,  // 0x70
      -1, -2, -1, -2,  0,  1,  0,  1, -1, -1,  0,  0,  1,  1, -1,  0,  // 0x80
      -1,  0,  0,  0, -3, -1, -1, -3, -3, -1, -1, -1, -1, -1, -1, -2,  // 0x90
      -2, -2, -2, -2, -2, -2, -2,  0,  1,  0, -1, -1, -1, -2, -1, -2,  // 0xa0
      -1,  0,  P,  P,  P,  P,  P,  P,  P,  P,  P,  1,  0,  0,  0, -1,  // 0xb0
       0,  0, -1, -1,  0,  0, -1, -1,  0,  1                           // 0xc0
   };

   /** Mnemonic to opcode; also takes "wide&iinc". 0 for an unknown word. */
   public static int opcodeFor(String name) {
      // Null and unknown words give 0, the same as "nop".
      if (name == null) {
         return 0;
      }
      if (name.equals("wide&iinc")) {
         return 0xc4;
      }
      for (int i = 0; i < NAMES.length; i++) {
         if (NAMES[i].equals(name)) {
            return i;
         }
      }
      return 0;
   }

   public static String opcodeName(int opcode) {
      return opcode >= 0 && opcode < NAMES.length ? NAMES[opcode] : "?";
   }

   /** The mnemonic, or with shortForm its base without a "_<digit>" or "_m1" suffix. */
   public static String getName(int opcode, boolean shortForm) {
      String name = opcodeName(opcode);
      int n = name.length();
      if (shortForm) {
         // "iconst_m1" gives "iconst" and "aload_3" gives "aload"; "if_icmpeq" and "i2l" stay
         // whole.
         if (name.endsWith("_m1")) {
            return name.substring(0, n - 3);
         }
         if (n > 2 && name.charAt(n - 2) == '_' && Character.isDigit(name.charAt(n - 1))) {
            return name.substring(0, n - 2);
         }
      }
      return name;
   }

   /** Instruction length 1..6 (wide counts as wide iinc), or 170/171 for the switches. */
   public static int formatOf(int opcode) {
      if (opcode == 0xaa) {
         return 170;
      }
      if (opcode == 0xab) {
         return 171;
      }
      // Out-of-range opcodes count as one byte, so walks always advance.
      return opcode >= 0 && opcode < FORMATS.length ? FORMATS[opcode] : 1;
   }

   /** Real length of the instruction at pc, switch padding and wide forms included; at least 1. */
   public static int instructionLength(int[] code, int pc) {
      int op = code[pc];
      if (op == 0xc4) {
         // wide iinc has a 16-bit index and a 16-bit constant, 6 bytes; other wide forms are 4.
         return pc + 1 < code.length && code[pc + 1] == 0x84 ? 6 : 4;
      }
      if (op != 0xaa && op != 0xab) {
         return formatOf(op);
      }
      // The padding is counted in: at pc 5, base is 8, and a tableswitch with low 0 and high 2
      // takes 3 + 12 + 12 = 27 bytes; a lookupswitch takes 3 + 8 + 8 per pair.
      int base = (pc + 4) & ~3;  // first operand word, aligned from code offset 0
      int n = op == 0xaa
            ? base - pc + 12 + 4 * (int4(code, base + 8) - int4(code, base + 4) + 1)
            : base - pc + 8 + 8 * int4(code, base + 4);
      // corrupt tables must not stall a caller's loop
      return n >= 1 && n <= code.length - pc ? n : Math.max(1, code.length - pc);
   }

   static int int4(int[] code, int i) {
      // Big-endian over byte values 0..255; a word reaching past the end of code reads as 0.
      return i + 3 < code.length ? code[i] << 24 | code[i + 1] << 16 | code[i + 2] << 8 | code[i + 3] : 0;
   }

   public static boolean isFieldOp(int opcode) {
      return opcode >= 0xb2 && opcode <= 0xb5;
   }

   public static boolean isInvokeOp(int opcode) {
      return opcode >= 0xb6 && opcode <= 0xb8;
   }

   /** Instructions with a 16-bit branch offset, goto and jsr included. */
   public static boolean isBranchOp(int opcode) {
      // 0x99..0xa8 are ifeq through jsr; 0xc6 and 0xc7 are ifnull and ifnonnull.
      return opcode >= 0x99 && opcode <= 0xa8 || opcode == 0xc6 || opcode == 0xc7;
   }

   /** Conditional branches only. */
   public static boolean isBranch(int opcode) {
      // The same range without goto (0xa7) and jsr (0xa8).
      return opcode >= 0x99 && opcode <= 0xa6 || opcode == 0xc6 || opcode == 0xc7;
   }

   public static boolean isTerminator(int opcode) {
      // The returns 0xac..0xb1 and athrow; no flow continues to the next instruction.
      return opcode >= 0xac && opcode <= 0xb1 || opcode == 0xbf;
   }

   /** Signed offset of a branch, goto, jsr, goto_w or jsr_w from its own pc; else 0. */
   public static int jumpOffset(int[] code, int pc) {
      int op = code[pc];
      if (isBranchOp(op)) {
         // The short cast sign-extends: bytes 0xff 0xfd give -3.
         return (short) (code[pc + 1] << 8 | code[pc + 2]);
      }
      if (op == 0xc8 || op == 0xc9) {
         // Four bytes, high first; the shift into bit 31 carries the sign.
         return code[pc + 1] << 24 | code[pc + 2] << 16 | code[pc + 3] << 8 | code[pc + 4];
      }
      return 0;
   }

   /** Net stack change in slots, or 0xbeef for field and invoke instructions. */
   public static int stackEffect(int[] code, int pc) {
      int op = code[pc];
      if (op == 0xc4) {
         // A wide instruction has the effect of the opcode it wraps.
         op = code[pc + 1];  // the wrapped load, store, iinc or ret
      } else if (op == 0xc5) {
         // multianewarray pops the count of dimensions at pc + 3 and pushes one reference: 3
         // dimensions give -2.
         return 1 - code[pc + 3];
      }
      if (op < 0 || op >= EFFECTS.length) {
         return 0;
      }
      // Entries 0xb2..0xba are P; callers resolve C from the constant pool.
      return EFFECTS[op] == P ? C : EFFECTS[op];
   }

   /** Highest local slot used by the instruction at pc (long and double take two), or -1. */
   public static int localIndexAt(int[] code, int pc) {
      int op = code[pc];
      boolean wide = op == 0xc4;
      if (wide) {
         op = code[pc + 1];
      }
      int index;
      int type;  // 0 int, 1 long, 2 float, 3 double, 4 reference
      // Short forms come in groups of four per type: aload_2 (0x2c) gives k 18, so index 2 and
      // type 4.
      if (op >= 0x1a && op <= 0x2d || op >= 0x3b && op <= 0x4e) {
         int k = op - (op <= 0x2d ? 0x1a : 0x3b);
         index = k % 4;
         type = k / 4;
      } else if (op >= 0x15 && op <= 0x19 || op >= 0x36 && op <= 0x3a || op == 0x84 || op == 0xa9) {
         // wide carries a 16-bit local index.
         index = wide ? code[pc + 2] << 8 | code[pc + 3] : code[pc + 1];
         // Types follow the order iload, lload, fload, dload, aload; iinc and ret count as int.
         type = op <= 0x19 ? op - 0x15 : op <= 0x3a ? op - 0x36 : 0;
      } else {
         return -1;
      }
      // long and double take two slots: lload_1 gives 2.
      return type == 1 || type == 3 ? index + 1 : index;
   }
}
