/*
 * Turns one method's bytecode into a text listing. disassemble walks the instructions once,
 * writing one line per instruction into a buffer while recording each instruction's pc and every
 * jump target. getListing must run afterwards, because it reads the text, offsets, labels and
 * exception table that disassemble leaves in the fields. It then adds label lines, try/catch
 * markers, a this declaration for instance methods, and short package aliases declared by .define
 * lines. Constant-pool indexes are resolved to names and values through the ClassFile given at
 * construction.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class MethodDisassembler {

   private StringBuffer output;
   /**
    * pc of each output line, in line order; getListing indexes it by line number.
    */
   private ObjectList offsets;
   /**
    * Jump targets as Integers, possibly with duplicates; contains compares by value, so membership
    * tests work with fresh Integer objects.
    */
   private ObjectList labels;
   private String text;
   private ExceptionEntry[] exceptionTable;
   private final Hashtable packageAliases;
   private ClassFile classFile;
   /**
    * Set from the method's access flags in disassemble; when false, local slot 0 is printed as
    * this.
    */
   private boolean isStatic;

   /**
    * Seeds the alias table used by getListing: each key is a short alias, and each value is the
    * package name it replaces.
    */
   public MethodDisassembler(ClassFile classFile) {
      this.packageAliases = new Hashtable();
      this.isStatic = false;
      this.classFile = classFile;
      this.packageAliases.put("_jl", "java.lang");
      this.packageAliases.put("_ju", "java.util");
      this.packageAliases.put("_ji", "java.io");
      this.packageAliases.put("_jmm", "javax.microedition.midlet");
      this.packageAliases.put("_jml", "javax.microedition.lcdui");
      this.packageAliases.put("_jmme", "javax.microedition.media");
      this.packageAliases.put("_jmr", "javax.microedition.rms");
      this.packageAliases.put("_jmi", "javax.microedition.io");
      this.packageAliases.put("_jmif", "javax.microedition.io.file");
   }

   /**
    * Resets the buffer and both lists on each call, so one instance can list several methods in
    * turn. text is only replaced when the whole walk succeeds.
    */
   public final void disassemble(int methodIndex) {
      try {
         int[] code = this.classFile.getCode(methodIndex);
         this.exceptionTable = this.classFile.getExceptionTable(methodIndex);
         boolean[] flags = this.classFile.getMethodAccessFlags(methodIndex);
         this.isStatic = flags[3];
         this.output = new StringBuffer();
         this.labels = new ObjectList();
         this.offsets = new ObjectList();

         int pc = 0;
         // One pass over the bytecode. Every instruction start is recorded in offsets, so
         // offsets.get(i) is the pc of output line i, and getListing() depends on that one-to-one
         // pairing. An abstract or native method has no code and gives an empty listing.
         while (code != null && pc < code.length) {
            this.offsets.add(new Integer(pc));
            // Opcodes.formatOf gives the instruction length in bytes, with 170 and 171 marking the
            // variable-length switches. A kind this code does not handle takes the default branch
            // without advancing pc, so that loop never ends.
            switch (Opcodes.formatOf(code[pc])) {
               case 1:
                  // In an instance method this opcode loads slot 0, which holds the receiver, so
                  // it is shown as aload this instead of by its name.
                  if (code[pc] == 42 && !this.isStatic) {
                     this.output.append("aload this\n");
                     ++pc;
                  } else {
                     this.output.append(Opcodes.opcodeName(code[pc++]));
                  }

                  this.output.append("\n");
                  continue;
               // Two-byte instructions: the opcode and one unsigned operand byte.
               case 2:
                  switch (code[pc]) {
                     // The operand is a one-byte constant pool index, printed as the constant's
                     // value.
                     case 18:
                        this.output.append(Opcodes.opcodeName(code[pc++]));
                        this.output.append(" ");
                        this.output.append(this.classFile.getConstantValueString(code[pc++]));
                        this.output.append("\n");
                        continue;
                     // The operand byte is an array element type code, printed as the primitive
                     // type name.
                     case 188:
                        this.output.append(Opcodes.opcodeName(code[pc++]));
                        this.output.append(" ");
                        switch (code[pc]) {
                           case 4:
                              this.output.append("boolean");
                              ++pc;
                              break;
                           case 5:
                              this.output.append("char");
                              ++pc;
                              break;
                           case 6:
                              this.output.append("float");
                              ++pc;
                              break;
                           case 7:
                              this.output.append("double");
                              ++pc;
                              break;
                           case 8:
                              this.output.append("byte");
                              ++pc;
                              break;
                           case 9:
                              this.output.append("short");
                              ++pc;
                              break;
                           case 10:
                              this.output.append("int");
                              ++pc;
                              break;
                           case 11:
                              this.output.append("long");
                              ++pc;
                              break;
                           default:
                              break;
                        }

                        this.output.append("\n");
                        continue;
                     default:
                        this.output.append(Opcodes.opcodeName(code[pc++]));
                        this.output.append(" ");
                        // A load from slot 0 in an instance method prints its operand as this.
                        if (code[pc - 1] == 25 && code[pc] == 0 && !this.isStatic) {
                           this.output.append("this");
                           ++pc;
                        } else {
                           // bipush (16) pushes its operand as a signed byte
                           this.output.append(String.valueOf(code[pc - 1] == 16 ? (byte) code[pc++] : code[pc++]));
                        }

                        this.output.append("\n");
                        continue;
                  }
               // Three-byte instructions. Most take a 16-bit big-endian index, built high byte
               // first because the left operand is evaluated first: bytes 1 and 2 give 1 << 8 | 2
               // = 258.
               case 3:
                  if (code[pc] != 19 && code[pc] != 20) {
                     if (Opcodes.isFieldOp(code[pc])) {
                        this.output.append(Opcodes.opcodeName(code[pc++]));
                        this.output.append(" ");
                        this.output.append(this.classFile.getFieldRefFullName(code[pc++] << 8 | code[pc++]));
                        this.output.append("\n");
                     } else if (Opcodes.isInvokeOp(code[pc])) {
                        this.output.append(Opcodes.opcodeName(code[pc++]));
                        this.output.append(" ");
                        this.output.append(this.classFile.getMethodRefFullName(code[pc++] << 8 | code[pc++]));
                        this.output.append("\n");
                     } else if (Opcodes.isBranchOp(code[pc])) {
                        this.output.append(Opcodes.opcodeName(code[pc++]));
                        this.output.append(" ");
                        this.output.append("Label");
                        // signed 16-bit offset relative to the branch instruction
                        int target = ((byte) code[pc++] << 8 | code[pc++]) + pc - 3;
                        // A branch at pc 10 with bytes 255 and 251 reads -256 | 251 = -5; pc is
                        // then 13, so the target is -5 + 13 - 3 = 5.
                        this.output.append(target);
                        this.output.append("\n");
                        // Every recorded target gets a "LabelN:" line in getListing(). Duplicates
                        // are harmless, because getListing() only tests membership.
                        this.labels.add(new Integer(target));
                     } else if (code[pc] == 17) {
                        this.output.append(Opcodes.opcodeName(code[pc++]));
                        this.output.append(" ");
                        // The high byte is cast to short before the low byte is or-ed in, so bytes
                        // 255 and 56 give -256 | 56 = -200.
                        this.output.append(String.valueOf((short)(code[pc++] << 8) | code[pc++]));
                        this.output.append("\n");
                     } else if (code[pc] == 132) {
                        // The local index is printed unsigned.
                        this.output.append(Opcodes.opcodeName(code[pc++]));
                        this.output.append(" ");
                        this.output.append(String.valueOf(code[pc++]));
                        this.output.append(" ");
                        // the increment is a signed byte
                        this.output.append(String.valueOf((byte) code[pc++]));
                        this.output.append("\n");
                     } else {
                        // Every other three-byte kind takes a class index and prints the class
                        // name.
                        this.output.append(Opcodes.opcodeName(code[pc++]));
                        this.output.append(" ");
                        this.output.append(this.classFile.getClassNameAt(code[pc++] << 8 | code[pc++]));
                        this.output.append("\n");
                     }
                  } else {
                     // These two opcodes take a 16-bit constant pool index and print the
                     // constant's value.
                     this.output.append(Opcodes.opcodeName(code[pc++]));
                     this.output.append(" ");
                     int index = code[pc++] << 8 | code[pc++];
                     this.output.append(this.classFile.getConstantValueString(index));
                     this.output.append("\n");
                  }
                  continue;
               // Four-byte kind: a class index, then one unsigned byte operand.
               case 4: {
                  this.output.append(Opcodes.opcodeName(code[pc++]));
                  this.output.append(' ');
                  int index = code[pc++] << 8 | code[pc++];
                  this.output.append(this.classFile.getClassNameAt(index));
                  this.output.append(' ');
                  this.output.append(String.valueOf(code[pc++]));
                  this.output.append("\n");
                  continue;
               }
               // Five-byte kind: a method reference, one printed byte, then a final byte that is
               // skipped without output.
               case 5:
                  this.output.append(Opcodes.opcodeName(code[pc++]));
                  this.output.append(" ");
                  this.output.append(this.classFile.getMethodRefFullName(code[pc++] << 8 | code[pc++]));
                  this.output.append(" ");
                  this.output.append(String.valueOf(code[pc++]));
                  ++pc;
                  this.output.append("\n");
                  continue;
               // This kind prints two opcode names joined by "&", then the 16-bit index and
               // increment.
               case 6: {
                  this.output.append(Opcodes.opcodeName(code[pc++]));
                  this.output.append("&" + Opcodes.opcodeName(code[pc++]));
                  this.output.append(' ');
                  int index = code[pc++] << 8 | code[pc++];
                  this.output.append(String.valueOf(index));
                  this.output.append(' ');
                  // the increment is signed
                  int increment = (short) (code[pc++] << 8 | code[pc++]);
                  this.output.append(String.valueOf(increment));
                  this.output.append("\n");
                  continue;
               }
               case 170:
                  this.output.append(Opcodes.opcodeName(code[pc++]));
                  this.output.append(' ');
                  // The helper writes the rest of the line itself and returns the bytes it
                  // consumed after the opcode, so adding that count lands pc on the next
                  // instruction.
                  pc += this.tableSwitch(code, pc);
                  continue;
               case 171:
                  this.output.append(Opcodes.opcodeName(code[pc++]));
                  this.output.append(' ');
                  pc += this.lookupSwitch(code, pc);
                  continue;
               default:
                  continue;
            }
         }
      } catch (Throwable e) {
         // Any failure stops the walk, including reading past the end of the code on a truncated
         // instruction; it is reported and then rethrown as an unchecked exception.
         e.printStackTrace();
         // a part of the listing would take the place of the whole code on assemble
         throw new RuntimeException(e.toString());
      }

      this.text = this.output.toString();
   }

   /**
    * Rebuilds the listing from the last line to the first, inserting at the front, so the final
    * order runs forward while each line's marker lines land above it. Requires a completed
    * disassemble. An instruction whose pc is a recorded target gets a LabelN: line; a target that
    * falls on no instruction start gets none.
    */
   public final String getListing() {
      ObjectList lines = new ObjectList();
      String[] sourceLines = TextUtils.split(this.text, "\n");

      for (int i = sourceLines.length - 1; i >= 0; --i) {
         lines.insert(0, sourceLines[i]);
         // Relies on the text having exactly one line per entry in offsets; every case, the
         // switches included, ends its instruction with a single newline.
         int offset = (Integer) this.offsets.get(i);
         if (this.labels.contains(new Integer(offset))) {
            lines.insert(0, "Label" + offset + ":");
         }

         // Backwards, so that the markers of one offset come out in table order, each entry's .try
         // first: a synchronized block's handler is its own start.
         for (int j = this.exceptionTable.length - 1; j >= 0; --j) {
            // When an entry's range ends where its own handler begins, only the .catch marker is
            // written at that offset.
            if (offset == this.exceptionTable[j].endPc && offset != this.exceptionTable[j].handlerPc) {
               lines.insert(0, ".endtry" + j + ":");
            }

            if (offset == this.exceptionTable[j].handlerPc) {
               // A catch-all entry (finally, synchronized) has catch type 0 and an empty type.
               int type = this.exceptionTable[j].catchType;
               ClassInfo catchClass = (ClassInfo) this.classFile.getConstantEntry(type);
               lines.insert(0, ".catch" + j + " " + (type == 0 ? "" : this.classFile.getUtf8(catchClass.getClassNameIndex())) + ":");
            }

            if (offset == this.exceptionTable[j].startPc) {
               lines.insert(0, ".try" + j + ":");
            }
         }
      }

      // Lines are joined with newlines and no trailing newline is added.
      StringBuffer buffer = new StringBuffer(TextUtils.join("\n", lines.toArray()));
      // Instance methods get a header line naming slot 0.
      if (!this.isStatic) {
         buffer.insert(0, ".var 0 = this\n");
      }

      // Hashtable key order is unspecified, so the order of the .define lines may vary. For each
      // alias, every occurrence of its package name is replaced, and a .define line is prepended
      // only if the alias then appears in the listing.
      Enumeration aliases = this.packageAliases.keys();

      while (aliases.hasMoreElements()) {
         Object alias = aliases.nextElement();
         TextUtils.replaceInBuffer(buffer, (String) this.packageAliases.get(alias), (String) alias);
         if (buffer.toString().indexOf((String) alias) >= 0) {
            buffer.insert(0, ".define " + alias + " " + this.packageAliases.get(alias) + "\n");
         }
      }

      return buffer.toString();
   }

   /**
    * pc is the index just after the opcode, so the opcode itself sits at start - 1 and every jump
    * offset is added to start - 1. Returns the number of bytes consumed from start, padding
    * included.
    */
   private int tableSwitch(int[] code, int pc) {
      int start = pc;

      // skip the padding up to the next 4-byte boundary
      for (; pc < start + 4 && pc % 4 != 0; ++pc) {
      }

      // Example: an opcode at pc 1 gives start 2. Padding stops at 4, the default offset is bytes
      // 4 to 7, low is 8 to 11 and high is 12 to 15. With low 0 and high 1, two targets fill 16 to
      // 23, so 22 is returned and the caller's pc becomes 24.
      int defaultTarget = (code[pc] << 24 | code[pc + 1] << 16 | code[pc + 2] << 8 | code[pc + 3]) + start - 1;
      pc += 4;
      this.output.append("Label" + defaultTarget);
      this.labels.add(new Integer(defaultTarget));
      this.output.append(' ');
      // The four bytes are combined high byte first into a signed int.
      int low = code[pc] << 24 | code[pc + 1] << 16 | code[pc + 2] << 8 | code[pc + 3];
      pc += 4;
      int high = code[pc] << 24 | code[pc + 1] << 16 | code[pc + 2] << 8 | code[pc + 3];
      pc += 4;

      // One target for each value from low to high inclusive: low 3 and high 5 give three entries,
      // printed as value:LabelN and separated by commas.
      for (int i = 0; i < high - low + 1; ++i) {
         int target = (code[pc] << 24 | code[pc + 1] << 16 | code[pc + 2] << 8 | code[pc + 3]) + start - 1;
         pc += 4;
         this.output.append(String.valueOf(low + i));
         this.output.append(":");
         this.output.append("Label" + target);
         this.labels.add(new Integer(target));
         if (i < high - low) {
            this.output.append(',');
         }
      }

      this.output.append("\n");
      return pc - start;
   }

   /**
    * Uses the same padding and offset rules as tableSwitch, but the default is followed by a pair
    * count and that many 8-byte match and offset pairs, printed as match:LabelN and separated by
    * commas.
    */
   private int lookupSwitch(int[] code, int pc) {
      int start = pc;

      // skip the padding up to the next 4-byte boundary
      for (; pc < start + 4 && pc % 4 != 0; ++pc) {
      }

      int defaultTarget = (code[pc] << 24 | code[pc + 1] << 16 | code[pc + 2] << 8 | code[pc + 3]) + start - 1;
      pc += 4;
      this.output.append("Label" + defaultTarget);
      this.output.append(' ');
      this.labels.add(new Integer(defaultTarget));
      int pairCount = code[pc] << 24 | code[pc + 1] << 16 | code[pc + 2] << 8 | code[pc + 3];
      pc += 4;

      // A pair count of zero leaves only the default label on the line.
      for (int i = 0; i < pairCount; ++i) {
         int match = code[pc] << 24 | code[pc + 1] << 16 | code[pc + 2] << 8 | code[pc + 3];
         pc += 4;
         this.output.append(String.valueOf(match));
         this.output.append(':');
         int target = (code[pc] << 24 | code[pc + 1] << 16 | code[pc + 2] << 8 | code[pc + 3]) + start - 1;
         pc += 4;
         this.output.append("Label" + target);
         this.labels.add(new Integer(target));
         if (i < pairCount - 1) {
            this.output.append(',');
         }
      }

      this.output.append("\n");
      return pc - start;
   }
}
