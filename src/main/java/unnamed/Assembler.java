/*
 * Turns bytecode assembly text for one method into JVM code bytes and stores them, with max
 * locals, max stack and an exception table, in a ClassFile. assemble makes two passes over the
 * lines. The first applies .define substitutions, records directives, label offsets and local slot
 * names, and only counts instruction sizes. The second re-reads the same substituted lines and
 * writes each instruction through output into byteBuffer, taking branch and switch targets from
 * the labels the first pass found. finishMethod then copies the bytes into the class file; labels,
 * defines, try blocks, local names and codeOffset carry over between assemble calls until reset
 * clears them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Assembles bytecode source text into the code of a method of a class file.
 */
public final class Assembler {
  /**
   * Receives constants through addConstant as instructions are written, and the code, limits and
   * exception table in finishMethod.
   */
  private ClassFile classFile;
  /**
   * Byte offset of the next instruction in the method's code; branch offsets come out right only
   * if the second pass retraces the first pass's counting exactly.
   */
  private int codeOffset;
  /**
   * Collects the code bytes; assemble clears it at the start and finishMethod reads it.
   */
  private ByteArrayOutputStream byteBuffer;
  private DataOutputStream output;
  /**
   * Label name to Integer code offset, filled in the first pass and read by branches and switches
   * in the second.
   */
  private Hashtable labels = new Hashtable();
  /**
   * Index of the method being assembled; while it is -1, finishMethod stores nothing in the class
   * file.
   */
  private int methodIndex = -1;
  /**
   * Used as the table when no .catch matched a .try: a single entry of all zeros.
   */
  private ExceptionEntry[] exceptionTable = new ExceptionEntry[]{ new ExceptionEntry(0, 0, 0, 0)};
  /**
   * Try name to its ExceptionEntry; .try sets the start, .endtry the end, .catch the handler and
   * the catch type.
   */
  private Hashtable tryBlocks = new Hashtable();
  // try names in the order of their .catch lines, which is the order of the exception table: a
  // handler written first is tried first, as javac lays out nested tries
  private Vector tryOrder = new Vector();
  /**
   * Define name to the replacement text substituted into later lines.
   */
  private Hashtable defines = new Hashtable();
  // the define names, longest first
  private Vector defineNames = new Vector();
  /**
   * Slot names by index: a name is found with indexOf, so its position in the list is the local
   * variable index.
   */
  private ObjectList localVars = new ObjectList();

  /**
   * Constructor for Assembler.
   */
  public Assembler(ClassFile file) {
    super();
    this.classFile = file;
    this.codeOffset = 0;
    this.byteBuffer = new ByteArrayOutputStream();
    // Everything written through output lands in byteBuffer.
    this.output = new DataOutputStream(this.byteBuffer);
  }

  /**
   * Lines are rewritten in place as defines are substituted, so the second pass reads the
   * substituted text.
   */
  public final void assemble(final String source, int methodIndex) throws IOException {
    byteBuffer.reset();
    this.methodIndex = methodIndex;
    // Seeds each slot with its own number as its name, so "2" resolves to slot 2 through indexOf
    // and .var can rename a slot in place; with max locals 3 the list starts as 0, 1, 2.
    int size = classFile.getMaxLocals(methodIndex);
    for(int k=0; k< size; k++) {
    	localVars.add(String.valueOf(k));
    }

    String[] lines = TextUtils.split(source.trim(), "\n");
    for(int k=0; k<lines.length; k++) {
      // Every define is substituted into each line before it is classified, so a define only
      // affects lines after the one that declares it. Longer names go first, so that a name which
      // begins another (_jmm, _jmme) does not cut into it; .define lines are kept as written.
      for(int d=0; d<defineNames.size() && !lines[k].trim().startsWith(".define"); d++) {
        String key = (String)defineNames.elementAt(d);
        String value = (String)defines.get(key);
        lines[k] = TextUtils.replaceAll(lines[k].trim(), key, value);
      }
      if (lines[k].trim().startsWith(".try")) {
        String s = lines[k].trim();
        // The try name is the untrimmed text after ".try" up to, not including, the last
        // character; the entry starts at the current offset, with end, handler and type 0 until
        // .endtry or .catch fill them.
        String sTryName = s.substring(4, s.length() - 1);
        tryBlocks.put(sTryName, new ExceptionEntry(codeOffset, 0, 0, 0));
      }
      else if (lines[k].trim().startsWith(".var")) {
        // Either "n = name", which renames slot n or, when n is at or past the end, appends the
        // name as the next slot, or a bare name appended as the next slot. Example: ".var 1 =
        // count" with three seeded slots sets slot 1 to count.
        String s = lines[k].substring(4).trim();
        if(Character.isDigit(s.charAt(0))) {
          String[] as = TextUtils.split(s, "=");
          int index = Integer.parseInt(as[0].trim());
          if(index < localVars.size()) localVars.set(index, as[1].trim());
          else localVars.add(as[1].trim());
        }
        else {
          localVars.add(s.trim());
        }
      }
      else if (lines[k].trim().startsWith(".endtry")) {
        String s = lines[k].trim();
        // The name is the text between the directive and the final character, matched against the
        // key .try stored; an unknown name changes nothing.
        String id = s.substring(7, s.length() - 1);
        ExceptionEntry entry = (ExceptionEntry)tryBlocks.get(id);
        if (entry != null) entry.endPc = codeOffset;
      }
      else if (lines[k].trim().startsWith(".catch")) {
        String s = lines[k].trim();
        // The type runs from the first space up to the final ':'.
        String type = s.substring(s.indexOf(' '), s.length() - 1).trim();
        // Here the try name is what lies between ".catch" and the first space.
        String id = s.substring(6, s.indexOf(' ')).trim();
        ExceptionEntry entry = (ExceptionEntry)tryBlocks.get(id);
        if (entry != null) {
          // A try with no .endtry ends where its handler begins.
          if (entry.endPc == 0) entry.endPc = codeOffset;
          entry.handlerPc = codeOffset;
          // An empty type is a catch-all entry: catch type 0, no Class constant.
          ClassRef catchRef = new ClassRef(type);
          entry.catchType = type.length() == 0 ? 0 : classFile.addConstant(catchRef);
          if (!tryOrder.contains(id)) tryOrder.addElement(id);
        }
      }
      else if (lines[k].trim().startsWith(".define")) {
        // The name runs up to the first space and the value is the trimmed rest, which may itself
        // contain spaces.
        String s = lines[k].trim().substring(8);
        String value = s.substring(s.indexOf(' ')).trim();
        String id = s.substring(0, s.indexOf(' ')).trim();

        // at ends just past every name at least as long, keeping the list longest first with equal
        // lengths in declaration order; a name defined again keeps its place and only takes the
        // new value. Example: with _jmme listed, defining _jmm inserts it at 1.
        int at = 0;
        while (at < defineNames.size() && ((String)defineNames.elementAt(at)).length() >= id.length()) at++;
        if (!defines.containsKey(id)) defineNames.insertElementAt(id, at);
        defines.put(id, value);
      }
      else if (lines[k].trim().endsWith(":")) {
        // Tested after the directives, which also end in ':', so only a plain line ending in ':'
        // becomes a label, set to the offset of the next instruction.
        labels.put(lines[k].trim().substring(0, lines[k].trim().length() - 1), new Integer(codeOffset));
      }
      else {
        String[] words = TextUtils.split(lines[k].trim(), " ");

        // Lookup the opcode

        int opcode = Opcodes.opcodeFor(words[0].trim());
        // A word whose opcode looks up as 0, other than nop itself, adds no bytes.
        if (opcode == 0 && !words[0].trim().equals("nop"))
          continue;

        // See what format this opcode uses

        int format = Opcodes.formatOf(opcode);

        // Formats 170 and 171 mark variable-length switches; any other format is the instruction
        // length in bytes.
        // Switches count their opcode byte here, and locals 0 to 3 take the one-byte "_n" form.
        if (format == 170 || format == 171) codeOffset++;
        else if (format == 2 && opcode != 0xbc && opcode != 0x12 && opcode != 0x10 && opcode != 0x11 && opcode != 0xa9 && localIndex(words[1].trim()) <= 3) codeOffset--;
        // With write false the switch writers only advance codeOffset over padding and table, and
        // read no labels, which may still be undefined for forward targets.
        if (format == 170) writeTableSwitch(words, false);
        else if (format == 171) writeLookupSwitch(words, false);
        else codeOffset += format;
      }
    }
    // The second pass restarts at 0 and skips exactly the lines the first pass skipped, so its
    // offsets match the labels recorded there.
    codeOffset = 0;
    for(int k=0; k<lines.length; k++) {

      String[] words = TextUtils.split(lines[k].trim(), " ");

      // Lookup the opcode

      int opcode = Opcodes.opcodeFor(words[0].trim());
      if (opcode == 0 && !words[0].trim().equals("nop"))
        continue;

      // See what format this opcode uses

      int format = Opcodes.formatOf(opcode);

      // Now write the opcode and its arguments

      switch(format) {
        case 1:

          // Format is 1 byte

          output.writeByte(opcode);
          codeOffset++;
        break;

        case 2:

          // 2 bytes, with one operand that we need to write now

          if (opcode == 0xbc) {
            // newarray: element type names map to the JVM type codes, from boolean 4 to long 11.
            output.writeByte(opcode);
            if (words[1].trim().equals("byte")) output.writeByte(8);
            else if (words[1].trim().equals("char")) output.writeByte(5);
            else if (words[1].trim().equals("short")) output.writeByte(9);
            else if (words[1].trim().equals("int")) output.writeByte(10);
            else if (words[1].trim().equals("float")) output.writeByte(6);
            else if (words[1].trim().equals("long")) output.writeByte(11);
            else if (words[1].trim().equals("double")) output.writeByte(7);
            else if (words[1].trim().equals("boolean")) output.writeByte(4);
          }
          else if (opcode == 0x12) {
            // ldc: text between the first and last double quote becomes a String constant, with
            // each two-character \n turned into a newline; otherwise a dot selects a float and
            // anything else an int. The index goes out as one byte.
            output.writeByte(opcode);
            if (lines[k].lastIndexOf('\"') != -1) {
              int start = lines[k].indexOf('\"');
              int end = lines[k].lastIndexOf('\"');
              String value = lines[k].substring(start+1, end);
              value = TextUtils.replaceAll(value, "\\n", "\n");
              int index = classFile.addConstant(value);
              output.writeByte(index);
            }
            else if (words[1].lastIndexOf('.') != -1) {
              Float value = new Float(Float.parseFloat(words[1].trim()));
              int index = classFile.addConstant(value);
              output.writeByte(index);
            }
            else {
              Integer value = new Integer(Integer.parseInt(words[1].trim()));
              int index = classFile.addConstant(value);
              output.writeByte(index);
            }
          }
          else if (opcode==0x10 || opcode==0x11 || opcode==0xa9) {
            // bipush, sipush and ret write their number as given, in one byte.
            output.writeByte(opcode);
            output.writeByte(Integer.parseInt(words[1].trim()));
          }
          else {
            // Any other format-2 opcode takes a local by name or number; the first pass already
            // gave each name its slot, so the same index comes back here.
            int index = localIndex(words[1].trim());
            // Slots 0 to 3 use the one-byte "_n" form, so the offset rises by 1 instead of 2.
            if(index > 3) {
              output.writeByte(opcode);
              output.writeByte(index);
            }
            else {
              // Example: iload on slot 2 writes the opcode named iload_2.
              output.writeByte(Opcodes.opcodeFor(Opcodes.opcodeName(opcode) + "_" + index));
              codeOffset--;
            }
          }
          codeOffset += 2;
        break;

        case 3:
          // Field operands read "Owner.name type": the owner is everything before the last dot,
          // and the type has its dots turned into slashes.
          if (Opcodes.isFieldOp(opcode)) {
            output.writeByte(opcode);
            int dot = words[1].lastIndexOf('.');
            ClassRef owner = new ClassRef(words[1].substring(0, dot));
            String fieldName = words[1].substring(dot + 1).trim();
            ClassRef fieldType = new ClassRef(words[2].trim().replace('.', '/'));
            FieldRef field = new FieldRef(fieldType, fieldName, owner);
            int index = classFile.addConstant(field);
            output.writeShort(index);
          }
          else if (Opcodes.isInvokeOp(opcode)) {
            output.writeByte(opcode);
            writeInvoke(words);
          }
          else if (Opcodes.isBranchOp(opcode)) {
            output.writeByte(opcode);
            // The offset is taken from the branch opcode's own address, which codeOffset still
            // holds because it rises only after the switch. Example: label at 20, goto at 12 gives
            // 8; a backward label gives a negative short.
            int offset = ((Integer)labels.get(words[1].trim())).intValue() - codeOffset;
            output.writeShort(offset);
          }
          else if (opcode == 0x84) {
            // iinc: local index and increment, one byte each, as written.
            output.writeByte(opcode);
            output.writeByte(Integer.parseInt(words[1].trim()));
            output.writeByte(Integer.parseInt(words[2].trim()));
          }
          else if (opcode == 0x13) {
            // ldc_w: same operand rules as ldc, with a two-byte index.
            output.writeByte(opcode);
            if (lines[k].lastIndexOf('\"') != -1) {
              int start = lines[k].indexOf('\"');
              int end = lines[k].lastIndexOf('\"');
              String value = lines[k].substring(start+1, end);
              value = TextUtils.replaceAll(value, "\\n", "\n");
              int index = classFile.addConstant(value);
              output.writeShort(index);
            }
            else if (words[1].lastIndexOf('.') != -1) {
              Float value = new Float(Float.parseFloat(words[1].trim()));
              int index = classFile.addConstant(value);
              output.writeShort(index);
            }
            else {
              Integer value = new Integer(Integer.parseInt(words[1].trim()));
              int index = classFile.addConstant(value);
              output.writeShort(index);
            }
          }
          else if (opcode == 0x14) {
            // ldc2_w: a dot selects a double and no dot a long; quoted text still becomes a String
            // constant.
            output.writeByte(opcode);
            if (lines[k].lastIndexOf('\"') != -1) {
              int start = lines[k].indexOf('\"');
              int end = lines[k].lastIndexOf('\"');
              String value = lines[k].substring(start+1, end);
              value = TextUtils.replaceAll(value, "\\n", "\n");
              int index = classFile.addConstant(value);
              output.writeShort(index);
            }
            else if (words[1].lastIndexOf('.') != -1) {
              Double value = new Double(Double.parseDouble(words[1].trim()));
              int index = classFile.addConstant(value);
              output.writeShort(index);
            }
            else {
              Long value = new Long(Long.parseLong(words[1].trim()));
              int index = classFile.addConstant(value);
              output.writeShort(index);
            }
          }
          else if(opcode==0x11) {
            output.writeByte(opcode);
            output.writeShort(Integer.parseInt(words[1].trim()));
          }
          else {
            // Any other three-byte opcode takes a class name and writes its constant index.
            output.writeByte(opcode);
            ClassRef classRef = new ClassRef(words[1].trim());
            int index = classFile.addConstant(classRef);
            output.writeShort(index);
          }
          codeOffset += 3;
        break;

        case 4:
          // A class constant index followed by a count byte taken from the third word.
          output.writeByte(opcode);
          ClassRef classRef = new ClassRef(words[1]);
          int index = classFile.addConstant(classRef);
          output.writeShort(index);
          output.writeByte(Integer.parseInt(words[2].trim()));
          codeOffset += 4;
        break;

        case 5:

          // writeInvokeInterface adds the index, argument count and a zero byte.
          output.writeByte(opcode);
          writeInvokeInterface(words);
          codeOffset += 5;
        break;

        case 6:

          // 6 bytes, a wide opcode with two operands

          output.writeByte(opcode);
          // After the opcode comes 0x84, the iinc opcode, then a 16-bit local index and a 16-bit
          // increment.
          output.writeByte(0x84);
          output.writeShort(Integer.parseInt(words[1]));
          output.writeShort(Integer.parseInt(words[2]));
          codeOffset += 6;
        break;

        case 170:
          // The opcode byte is counted before the writer pads, so padding aligns the operands to a
          // multiple of four from the start of the code.
          output.writeByte(opcode);
          codeOffset++;
          writeTableSwitch(words, true);
        break;

        case 171:
          output.writeByte(opcode);
          codeOffset++;
          writeLookupSwitch(words, true);
        break;
      }
    }

    finishMethod();
  }

  /**
   * A known name returns its position; an unknown number is used as the slot itself without being
   * added; any other unknown name is appended as a new slot.
   */
  private int localIndex(final String word) {
    int index = localVars.indexOf(word);
    if(index < 0) {
      if(TextUtils.isNumber(word)) index = Integer.parseInt(word);
      else {
        localVars.add(word);
        index = localVars.size()-1;
      }
    }
    return index;
  }

  /**
   * Entered with codeOffset just past the opcode, so label - start + 1 is the offset from the
   * opcode. Example: opcode at 5, start 6, two padding bytes reach 8, and a default label at 20
   * gives 15.
   */
  private void writeTableSwitch(final String[] words, boolean write) throws IOException {
    // Padding byte

    int start = codeOffset;
    while (codeOffset < start+4 && codeOffset%4 != 0) {
      if(write) output.writeByte(0);
      codeOffset++;
    }

    // Default offset

    int offset = write ? (Integer)labels.get(words[1].trim()) - start + 1 : 0;
    if(write) output.writeInt(offset);

    // Low and high values

    String[] pairs = TextUtils.split(words[2].trim(), ",");
    // The third word holds comma-separated "value:label" pairs; low is the first value and high
    // the last.
    int k = pairs[0].indexOf(':');
    int low = Integer.parseInt(pairs[0].substring(0, k));
    k = pairs[pairs.length-1].indexOf(':');
    int high = Integer.parseInt(pairs[pairs.length-1].substring(0, k));

    if(write) output.writeInt(low);
    if(write) output.writeInt(high);

    // Write jump list

    for(int i=0; i<pairs.length; i++) {
      k = pairs[i].indexOf(':');
      String label = pairs[i].substring(k+1);
      offset = write ? (Integer)labels.get(label.trim()) - start + 1 : 0;
      if(write) output.writeInt(offset);
    }

    // Default, low and high plus high - low + 1 jump entries make high - low + 4 words; keys 0 to
    // 2 add 20 bytes. One entry is written per pair, so the pairs must list every value from low
    // to high.
    codeOffset += 4*(high-low+4);
  }

  /**
   * Same padding and offset base as writeTableSwitch, then the pair count and each value with its
   * offset, 8 bytes per pair, in source order. Example: three pairs after padding take 4 + 4 + 24
   * = 32 bytes.
   */
  private void writeLookupSwitch(final String[] words, boolean write) throws IOException {
    // Padding byte

    int start = codeOffset;
    while (codeOffset < start+4 && codeOffset%4 != 0) {
      if(write) output.writeByte(0);
      codeOffset++;
    }

    // Default offset

    int offset = write ? (Integer)labels.get(words[1].trim()) - start + 1 : 0;
    if(write) output.writeInt(offset);
    codeOffset += 4;

    String[] pairs = TextUtils.split(words[2].trim(), ",");
    int k = pairs.length;
    if(write) output.writeInt(k);
    codeOffset += 4;

    // Write pairs of <value:offset>

    for(int i=0; i<k; i++) {
      String tmp = pairs[i];
      int k2 = tmp.indexOf(':');
      int value = Integer.parseInt(tmp.substring(0, k2));
      offset = write ? (Integer)labels.get(tmp.substring(k2+1).trim()) - start + 1 : 0;
      if(write) output.writeInt(value);
      if(write) output.writeInt(offset);
      codeOffset += 8;
    }
  }

  /**
   * Dots become slashes before TextUtils splits the text into owner, member name, return type and
   * argument descriptor; each argument type becomes a ClassRef, and the method constant's index is
   * written in two bytes.
   */
  private void writeInvoke(final String[] words) throws IOException {
    TextUtils desc = new TextUtils(words[1].trim().replace('.', '/'));
    ClassRef classRef = new ClassRef(desc.ownerClass);
    String name = desc.memberName;
    ClassRef returnType = new ClassRef(desc.returnType);

    // Parse argument types

    String[] args = splitDescriptor(desc.descriptor);
    ClassRef[] argv = new ClassRef[args.length];
    for(int i=0; i<args.length; i++) argv[i] = new ClassRef(args[i]);

    MethodRef methRef = new MethodRef(classRef, returnType, name, argv);
    int index = classFile.addConstant(methRef);
    output.writeShort(index);
  }

  private void writeInvokeInterface(final String[] words) throws IOException {
    TextUtils desc = new TextUtils(words[1].trim().replace('.', '/'));
    // Unlike writeInvoke, the owner ClassRef is built with the extra true argument.
    ClassRef classRef = new ClassRef(desc.ownerClass, true);
    String name = desc.memberName;
    ClassRef returnType = new ClassRef(desc.returnType);

    // Parse argument types

    String[] args = splitDescriptor(desc.descriptor);
    ClassRef[] argv = new ClassRef[args.length];
    for(int i=0; i<args.length; i++) argv[i] = new ClassRef(args[i]);

    MethodRef methRef = new MethodRef(classRef, returnType, name, argv);
    int index = classFile.addConstant(methRef);
    output.writeShort(index);

    // The count byte is taken from the third word as written, and the trailing byte of
    // invokeinterface is always zero.
    int numArgs = Integer.parseInt(words[2].trim());
    output.writeByte(numArgs);
    output.writeByte(0);
  }

  private static String[] splitDescriptor(final String desc) {
    StringBuffer buf = new StringBuffer();
    for(int i=0; i<desc.length(); i++) {
      char ch = desc.charAt(i);
      if(i < desc.length()-1) {
        char next = desc.charAt(i+1);
        if(ch == ';' || ch == 'B' || ch == 'I' || ch == 'J' || ch == 'Z' || ch == 'C' || ch == 'D' || ch == 'S' || ch == 'F') {
          if(next == 'L' || next == 'B' || next == 'I' || next == 'J' || next == 'Z' || next == 'C' || next == 'D' || next == 'S' || next == 'F' || next=='[') {
            buf.append(ch);
            buf.append(' ');
          }
          else {
            buf.append(ch);
          }
        }
        else {
          buf.append(ch);
        }
      }
      else {
        buf.append(ch);
      }
    }

    return TextUtils.split(buf.toString(), " ");
  }

  /**
   * Clears the state of the last method, so the next one starts clean.
   */
  public final void reset() {
    codeOffset = 0;
    byteBuffer.reset();
    labels.clear();
    tryBlocks.clear();
    tryOrder.removeAllElements();
    defines.clear();
    defineNames.removeAllElements();
    // A fresh list, so no slot names carry over; assemble seeds it again from the method's max
    // locals.
    localVars = new ObjectList();
    exceptionTable = new ExceptionEntry[]{ new ExceptionEntry(0, 0, 0, 0)};
    methodIndex = -1;
  }

  public final void finishMethod() {
    int bytes[];
    {
      byte[] byteArray = this.byteBuffer.toByteArray();
      bytes = new int[byteArray.length];
      // Bytes read back signed; adding 256 to negatives gives 0 to 255, so -1 becomes 255.
      for(int i=0; i<byteArray.length; i++) bytes[i] = byteArray[i] < 0 ? 256 + byteArray[i] : byteArray[i];
    }

    // With no matched .catch the table keeps the single all-zero entry from construction or reset.
    if (!tryOrder.isEmpty()) {
      exceptionTable = new ExceptionEntry[tryOrder.size()];
      int k=0;
      for(Enumeration en = tryOrder.elements(); en.hasMoreElements();) {
        ExceptionEntry ex = (ExceptionEntry)tryBlocks.get(en.nextElement());
        exceptionTable[k++] = ex;
      }
    }

    // With methodIndex -1 nothing is stored, and the conversion above is the only effect.
    if (methodIndex != -1) {
      classFile.setCode(methodIndex, bytes);

      // Find the highest local variable index used by any instruction; the arguments, and this
      // unless the method is static, take the first slots even where the code never reads them
      int maxLocal = ClassFile.countArgumentSlots(classFile.getMethodDescriptor(methodIndex))
          - (classFile.getMethodAccessFlags(methodIndex)[3] ? 1 : 0);
      // Stepping by each instruction's length keeps operand bytes from being read as opcodes.
      for(int i=0; i<bytes.length; i += Opcodes.instructionLength(bytes, i)) {
        int local = Opcodes.localIndexAt(bytes, i);
        if (local > maxLocal) maxLocal = local;
      }
      // maxLocal is the highest slot index, so the count is one more: a highest slot of 4 gives
      // max locals 5.
      classFile.setMaxLocals(methodIndex, maxLocal + 1);
      // Any failure of the stack analysis, errors included, leaves max stack 0 instead of stopping
      // the method from being stored.
      try {
        classFile.setMaxStack(methodIndex, StackAnalyzer.computeMaxStack(bytes, 0, classFile));
      }
      catch(Throwable ex) {
        classFile.setMaxStack(methodIndex, 0);
      }
      // after max stack, which the table raises to what the handlers need
      classFile.setExceptionTable(methodIndex, exceptionTable);
    }
  }
}
