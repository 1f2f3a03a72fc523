/*
 * Parses a class file from a DataInputStream into fields that mirror its layout, lets callers
 * inspect and edit names, flags, code, stack limits and constant-pool entries, and serializes
 * everything back in the same order. read must run before the other methods, because it allocates
 * the pool array and the interface, field, method and attribute arrays that they index. Pool slots
 * start at 1, and a long or double entry fills two consecutive slots holding the same object;
 * read, write, addConstant and setConstantEntry each keep that pairing. Each stage of read and
 * write calls setChanged and notifyObservers with a progress string, then once more with null when
 * done.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class reads, writes and provides access to all attributes of a Java classfile.
 * See section 4.1 of "The Java Virtual Machine Specification" for details on the format.
 */
public final class ClassFile extends ModelObservable {

    private int magic;            //u4
    private int minorVersion;    //u2
    private int majorVersion;    //u2
    /**
     * One past the highest used pool slot, counting both slots of each long or double; addConstant
     * also uses it as the next free slot.
     */
    private int constantPoolCount;        //u2
    /**
     * read sizes this to 65536 so addConstant can append without growing it; after read, slot 0 is
     * null.
     */
    private ConstantPoolEntry[] constantPool;    //cp_info[]
    private int accessFlags;        //u2
    /**
     * Pool index of the ClassInfo entry naming this class; superClass below is read the same way.
     */
    private int thisClass;        //u2
    private int superClass;        //u2
    /**
     * Only the first interfacesCount entries are valid; after removeInterface the array can be
     * longer than the count, and the same holds for the field and method arrays.
     */
    private int interfacesCount;        //u2
    /**
     * Each element is a pool index of a ClassInfo entry, not a name.
     */
    private int[] interfaces;    //u2[]
    private int fieldsCount;        //u2
    private FieldInfo[] fields;    //field_info[]
    private int methodsCount;        //u2
    private MethodInfo[] methods;    //method_info[]
    private int attributesCount;        //u2
    private Attribute[] attributes;    //attribute_info[]

    /**
     * Returns the raw slot: the second slot of a long or double gives the same object as the
     * first, and slot 0 gives null after read.
     */
    public final ConstantPoolEntry getConstantEntry(final int i) {
        return this.constantPool[i];
    }

    /**
     * Stores c without the deduplication done by addConstant and without changing
     * constantPoolCount, so i should already be a used slot below that count.
     */
    public final void setConstantEntry(final int i, final ConstantPoolEntry c) {
        this.constantPool[i] = c;
        // a long or double fills its second slot too, as read and addConstant do
        if (c instanceof ConstantDouble || c instanceof ConstantLong)
            this.constantPool[i+1] = c;
    }

    /**
     * The value is the header count as read, plus any slots added since, so the valid indices run
     * from 1 to this value minus 1.
     */
    public final int getConstantPoolCount() {
        return this.constantPoolCount;
    }

    public final int getInterfacesCount() {
        return this.interfacesCount;
    }

    /**
     * Adds an interface to the class.
     *
     * @param className name of the interface to add
     */
    public final void addInterface(final String className) {
        // When the array is full it grows by exactly one slot, copying the old entries first; the
        // new slot then gets the pool index that addConstant returns for the name.
        final int count = this.interfacesCount;
        int[] interfaces = this.interfaces;
        if (interfaces.length <= count) {
            this.interfaces = new int[count+1];
            System.arraycopy(interfaces, 0, this.interfaces, 0, count);
            interfaces = this.interfaces;
        }
        // addConstant turns the dotted name into slashes and reuses a matching ClassInfo if the
        // pool already has one.
        final ClassRef classRef = new ClassRef(className);
        interfaces[this.interfacesCount++] = this.addConstant(classRef);
    }

    /**
     * Shifts the entries after nr one place left and zeroes the freed last slot; with count 3 and
     * nr 0, entries 1 and 2 move to 0 and 1, slot 2 becomes 0 and the count becomes 2. The
     * ClassInfo entry stays in the pool.
     */
    public final void removeInterface(final int nr) {
        final int count = this.interfacesCount;
        final int[] interfaces = this.interfaces;
        System.arraycopy(interfaces, nr+1, interfaces, nr, count - nr - 1);
        interfaces[--this.interfacesCount] = 0;
    }

    /**
     * Follows interfaces[i] to a ClassInfo, then its name index to a Utf8, and turns slashes into
     * dots; a slot holding another type throws ClassCastException.
     */
    public final String getInterfaceName(final int i) {
        return getUtf8(((ClassInfo) this.constantPool[this.interfaces[i]]).getClassNameIndex()).replace('/', '.');
    }

    /**
     * Only the index in the interface table changes; the old ClassInfo entry is left in the pool.
     */
    public final void setInterfaceName(final int i, final String name) {
        final ClassRef classRef = new ClassRef(name.replace('.', '/'));
        this.interfaces[i] = this.addConstant(classRef);
    }

    /**
     * Reads in class-file order, each stage consuming exactly its bytes, so a stage depends on all
     * earlier ones having been read.
     */
    public final void read(final DataInputStream in) throws IOException {

        //read the fixed-length information
        this.magic = in. readInt          ();                               setChanged(); notifyObservers("Readed Magic");
        this.minorVersion = in.readUnsignedShort();
        this.majorVersion = in.readUnsignedShort();                               setChanged(); notifyObservers("Readed Version");
        // The header count is one more than the number of pool slots, so the loop below covers
        // slots 1 to count minus 1.
        this.constantPoolCount = in.readUnsignedShort();

        //read the constant pool
        this.constantPool = new ConstantPoolEntry[65536];
        {
            int b;
            ConstantPoolEntry e;
            for(int i = 1; i < this.constantPoolCount; ++i) {
                // Each entry begins with a one-byte tag that selects its constructor, which reads
                // the rest of the entry.
                b = in.readUnsignedByte();
                switch(b) {
                    case 1:   e = new ConstantUtf8               (in); break;
                    case 3:   e = new ConstantInteger            (in); break;
                    case 4:   e = new ConstantFloat              (in); break;
                    case 5:   e = new ConstantLong               (in); break;
                    case 6:   e = new ConstantDouble             (in); break;
                    case 8:   e = new ConstantString             (in); break;
                    case 7:   e = new ClassInfo                  (in); break;
                    case 9:   e = new ConstantFieldref           (in); break;
                    case 10:  e = new ConstantMethodref          (in); break;
                    case 11:  e = new ConstantInterfaceMethodref (in); break;
                    case 12:  e = new ConstantNameAndType        (in); break;
                    // Tags 15 to 20 are the JVM specification's method-handle, method-type,
                    // dynamic, invoke-dynamic, module and package entries; they are kept as
                    // ConstantRaw together with their tag.
                    case 15: case 16: case 17: case 18: case 19: case 20:
                              e = new ConstantRaw                (b, in); break;
                    // Any other tag leaves e null, so null is stored in the slot and no bytes
                    // beyond the tag are read for it.
                    default: e = null;
                }
                // Observers are told about the entry before it is stored; the message uses the
                // entry's toString.
                setChanged(); notifyObservers("Readed cpInfo " + e);
                this.constantPool[i] = e;

                // long and double entries take two slots in the pool
                if (e instanceof ConstantDouble || e instanceof ConstantLong) {
                    // For a long read at slot 5, slot 6 gets the same object, and the loop's own
                    // increment then moves on to slot 7.
                    ++i;
                    this.constantPool[i] = this.constantPool[i-1];
                }
            }
        }setChanged(); notifyObservers("Readed ConstantPool");

        this.accessFlags =    in.readUnsignedShort();                                setChanged(); notifyObservers("Readed Access");
        this.thisClass = 	in.readUnsignedShort();                             setChanged(); notifyObservers("Readed This");
        this.superClass = in.readUnsignedShort();                                setChanged(); notifyObservers("Readed Super");

        //read interfaces
        readInterfaces(in); setChanged(); notifyObservers("Readed Interfaces");

        //read fields
        readFields(in, this.constantPool);setChanged(); notifyObservers("Readed Fields");

        //read methods
        readMethods(in, this.constantPool); setChanged(); notifyObservers("Readed Methods");

        //read attributes
        readAttributes(in, this.constantPool); setChanged(); notifyObservers("Readed Attributes");
        // The null notification marks the end of a complete read.
        setChanged(); notifyObservers(null);
    }

    /**
     * Writes the same layout that read consumes; writeShort writes the low 16 bits of each int
     * field.
     */
    public final void write(final DataOutputStream out) throws IOException {
        out.writeInt          (this.magic);                                            setChanged(); notifyObservers("Writed Magic");
        out.writeShort(this.minorVersion);
        out.writeShort(this.majorVersion);                                         setChanged(); notifyObservers("Writed Version");

        // The count written includes slots added by addConstant, so appended entries are emitted
        // with their header updated.
        out.writeShort(this.constantPoolCount);
        for(int i = 1; i < this.constantPoolCount; ++i) {
            // Each slot must be non-null here, or write throws NullPointerException.
            this.constantPool[i].write(out);                                                            setChanged(); notifyObservers("Writed cpInfo " + this.constantPool[i]);
            // Skips the duplicate second slot of a long or double so its bytes are written only
            // once, matching how read consumed them.
            if(this.constantPool[i] instanceof ConstantDouble ||
                    this.constantPool[i] instanceof ConstantLong)
                ++i;
        }                                                                            setChanged(); notifyObservers("Writed Constant pool");

        out.writeShort(this.accessFlags);                                              setChanged(); notifyObservers("Writed Access flags");
        out.writeShort(this.thisClass);                                            setChanged(); notifyObservers("Writed This");
        out.writeShort(this.superClass);                                              setChanged(); notifyObservers("Writed Super");

        writeInterfaces(out);                            setChanged(); notifyObservers("Writed Interfaces");
        writeFields                (out);                setChanged(); notifyObservers("Writed Fields");
        writeMethods               (out);                setChanged(); notifyObservers("Writed Methods");
        writeAttributes            (out);
        setChanged(); notifyObservers(null);
    }

    /**
     * Casts each method's name slot to ConstantUtf8 and returns the raw name without converting
     * slashes to dots.
     */
    public final String[] getMethodNames() {
        final String[] methodNames = new String[this.methodsCount];
        String s;
        int i;
        MethodInfo m;
        for(i = 0; i < this.methodsCount; ++i) {
            m =  this.methods[i];
            s = ((ConstantUtf8) this.constantPool[ m.nameIndex ]).getString();
            methodNames[i] = s;
        }
        return methodNames;
    }

    /**
     * Returns the code of the first CodeAttribute in the method's attribute list, or null if the
     * method has none.
     */
    public final int[] getCode(final int nr) {
        int i;
        final MethodInfo method = this.methods[nr];
        for(i = 0; i < method.attributesCount; ++i) {
            if (method.attributes[i] instanceof CodeAttribute)
                return ((CodeAttribute) method.attributes[i]).getCode();
        }
        return null;
    }

    /**
     * Maps five bits of the class flags to fixed positions; flags 0x0021 (1 + 32) set flags[0]
     * (public) and flags[2] (super).
     */
    public final boolean[] getAccessFlags() {
        final boolean[] flags = new boolean[5];
        for(int i = 0; i < 5; ++i)
            flags[i] = false;
        if ((this.accessFlags & 1) > 0) flags[0] = true; //public
        if ((this.accessFlags & 16) > 0) flags[1] = true; //final
        if ((this.accessFlags & 32) > 0) flags[2] = true; //super
        if ((this.accessFlags & 512) > 0) flags[3] = true; //interface
        if ((this.accessFlags & 1024) > 0) flags[4] = true; //abstract
        return flags;
    }

    /**
     * Stores the raw bit mask with no checks; getAccessFlags reads only the five bits it maps.
     */
    public final void setAccessFlags(final int f) {
        this.accessFlags = f;
    }

    /**
     * Passes the array, its length and this ClassFile to MethodInfo.setCode; a null v throws
     * NullPointerException here.
     */
    public final void setCode(final int methodNr, final int[] v) {
        this.methods[methodNr].setCode(v, v.length, this);
    }

    /**
     * Same search as getCode: the first CodeAttribute's table, or null when there is none.
     */
    public final ExceptionEntry[] getExceptionTable(final int nr) {
        int i;
        final MethodInfo method = this.methods[nr];
        for(i = 0; i < method.attributesCount; ++i) {
            if (method.attributes[i] instanceof CodeAttribute)
                return ((CodeAttribute) method.attributes[i]).getExceptionTable();
        }
        return null;
    }

    /**
     * Only the first CodeAttribute is updated; if the method has none, nothing changes, and a null
     * entries throws NullPointerException.
     */
    public final void setExceptionTable(final int nr, final ExceptionEntry[] entries) {
        int i;
        final MethodInfo method = this.methods[nr];
        for(i = 0; i < method.attributesCount; ++i) {
            if (method.attributes[i] instanceof CodeAttribute) {
                ((CodeAttribute) method.attributes[i]).setExceptionTable(entries, entries.length, this);
                return;
            }
        }
    }

    /**
     * Checks that thisClass points to a class entry (tag 7) and that its name is a Utf8 entry (tag
     * 1), throwing Error otherwise, then returns the name with dots.
     */
    public final String getClassName() {
        if(this.constantPool[this.thisClass].getTag() != 7)
            throw new Error("thisClass points to non-class constant pool entry");
        final int c = ((ClassInfo) this.constantPool[this.thisClass]).getClassNameIndex();
        if(this.constantPool[c].getTag() != 1)
            throw new Error("thisClass constant pool entry points to non-utf8 constant pool entry");
        return ((ConstantUtf8) this.constantPool[c]).getString().replace('/', '.');
    }

    /**
     * When superClass is 0, slot 0 is null after read, so getTag throws NullPointerException.
     */
    public final String getSuperClassName() {
        if(this.constantPool[this.superClass].getTag() != 7)
            throw new Error("thisClass points to non-class constant pool entry");
        final int c = ((ClassInfo) this.constantPool[this.superClass]).getClassNameIndex();
        if(this.constantPool[c].getTag() != 1)
            throw new Error("thisClass constant pool entry points to non-utf8 constant pool entry");
        return ((ConstantUtf8) this.constantPool[c]).getString().replace('/', '.');
    }

    /**
     * Overwrites the Utf8 slot in place rather than adding a new one, so every other entry that
     * points at that slot also sees the new name.
     */
    public final void setClassName(final String name) {
        if(this.constantPool[this.thisClass].getTag() != 7)
            throw new Error("thisClass points to non-class constant pool entry");
        final int c = ((ClassInfo) this.constantPool[this.thisClass]).getClassNameIndex();
        if(this.constantPool[c].getTag() != 1)
            throw new Error("thisClass constant pool entry points to non-utf8 constant pool entry");
        this.constantPool[c] = new ConstantUtf8(name.replace('.', '/'));
    }

    /**
     * Like setClassName, this replaces the shared Utf8 slot, so every entry using it is renamed
     * too.
     */
    public final void setSuperClassName(final String name) {
        if(this.constantPool[this.superClass].getTag() != 7)
            throw new Error("thisClass points to non-class constant pool entry");
        final int c = ((ClassInfo) this.constantPool[this.superClass]).getClassNameIndex();
        if(this.constantPool[c].getTag() != 1)
            throw new Error("thisClass constant pool entry points to non-utf8 constant pool entry");
        this.constantPool[c] = new ConstantUtf8(name.replace('.', '/'));
    }

    /**
     * Converts dots to slashes for array and class names and returns the single primitive letters
     * unchanged; "[Ljava.lang.String;" becomes "[Ljava/lang/String;", "java.lang.Object" becomes
     * "java/lang/Object" and "I" stays "I".
     */
    private static String normalizeTypeName(final ClassRef clazz) {
        if (clazz.name.indexOf('[') >= 0) {
            return clazz.name.replace('.', '/');
        }
        final String className = clazz.name;
        if (className.equals("B"))
            return "B";
        else if(className.equals("C"))
            return "C";
        else if(className.equals("D"))
            return "D";
        else if(className.equals("F"))
            return "F";
        else if(className.equals("I"))
            return "I";
        else if(className.equals("J"))
            return "J";
        else if(className.equals("S"))
            return "S";
        else if(className.equals("Z"))
            return "Z";
        else if(className.equals("V"))
            return "V";
        else
            return className.replace('.', '/');
    }

    /**
     * Add a constant to the constant
     * pool.  Class names are converted to
     * the internal form with slashes.
     *
     * @param o The generic constant to add.
     * @return The index of the constant within the pool.
     */
    public final int addConstant(final Object o) {
        // Each branch builds the entry e, first adding any entries it refers to through recursive
        // calls; the shared tail then deduplicates e and appends it.
        final ConstantPoolEntry e;
        int idx;

        // The name, descriptor, name-and-type and owner class are each added and deduplicated
        // before the Fieldref, so the Fieldref's slot comes after theirs.
        if (o instanceof FieldRef) {
            final FieldRef f = (FieldRef)o;
            final String type = normalizeTypeName(f.type);
            final int nameIdx = addConstant(new ConstantUtf8(f.name));
            final int typeIdx = addConstant(new ConstantUtf8(type));
            idx = addConstant(new ConstantNameAndType(nameIdx, typeIdx));
            final int parentIdx = addConstant(f.owner);
            e = new ConstantFieldref(parentIdx, idx);
        } else if (o instanceof MethodRef) {
            final MethodRef m = (MethodRef)o;
            // Assemble the signature
            final ClassRef[] params = m.parameterTypes;
            // Builds a method descriptor; parameters "I" and "[Ljava.lang.String;" with return
            // type "V" give "(I[Ljava/lang/String;)V".
            final StringBuffer buffer = new StringBuffer();
            buffer.append("(");
            // A null parameter array gives the empty list "()".
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    buffer.append(normalizeTypeName(params[i]));
                }
            }
            buffer.append(")");
            buffer.append(normalizeTypeName(m.returnType));
            final String type = buffer.toString();
            final int nameIdx = addConstant(new ConstantUtf8(m.name));
            final int typeIdx = addConstant(new ConstantUtf8(type));
            idx = addConstant(new ConstantNameAndType(nameIdx, typeIdx));
            final int parentIdx = addConstant(m.owner);
            // The owner's isInterface flag decides between an interface method reference and a
            // plain one.
            if (m.owner.isInterface) { //is in interface
                e = new ConstantInterfaceMethodref(parentIdx, idx);
            }
            else {
                e = new ConstantMethodref(parentIdx, idx);
            }
        }
        else if (o instanceof ClassRef) {
            // Dots become slashes, and the Utf8 entry for the name is added before the ClassInfo
            // that refers to it.
            final ClassRef c = (ClassRef)o;
            final String name = c.name.replace('.', '/');
            idx = addConstant(new ConstantUtf8(name));
            e = new ClassInfo(idx);
        }
        else if (o instanceof String) {
            // A Java String becomes two entries: a Utf8 holding the text and a String constant
            // pointing at it.
            final String s = (String)o;
            idx = addConstant(new ConstantUtf8(s));
            e = new ConstantString(idx);
        }
        else if (o instanceof Integer) {
            final Integer i = (Integer)o;
            e = new ConstantInteger(i.intValue());
        }
        else if (o instanceof Float) {
            final Float f = (Float)o;
            e = new ConstantFloat(f.floatValue());
        }
        else if (o instanceof Long) {
            final Long l = (Long)o;
            e = new ConstantLong(l.longValue());
        }
        else if (o instanceof Double) {
            final Double d = (Double)o;
            e = new ConstantDouble(d.doubleValue());
        }
        else if (o instanceof ConstantPoolEntry) {
            // An entry passed in directly is deduplicated and appended as is, without adding
            // anything it refers to.
            e = (ConstantPoolEntry)o;
        }
        else {
            // Any other object type is rejected with IllegalArgumentException.
            throw new IllegalArgumentException("Invalid Class To Add To Constant Pool");
        }
        // findConstantIndex returns -1 when nothing matches, and it starts at slot 1, so a
        // positive result means an equal entry already exists and its slot is reused.
        if ((idx = findConstantIndex(e)) > 0) {
            return idx;
        } else {
            // Appends at the next free slot: with a count of 10, the entry goes to slot 10, the
            // count becomes 11 and 10 is returned.
            if (!(e instanceof ConstantDouble) && !(e instanceof ConstantLong)) {
                this.constantPool[this.constantPoolCount] = e;
                this.constantPoolCount++;
                return this.constantPoolCount-1;
            } else {
                // A long or double takes two slots: with a count of 10, it fills slots 10 and 11,
                // the count becomes 12 and 10 is returned. Once the count reaches the array
                // length, storing throws ArrayIndexOutOfBoundsException.
                this.constantPool[this.constantPoolCount] = e;
                this.constantPool[this.constantPoolCount+1] = e;
                this.constantPoolCount += 2;
                return this.constantPoolCount-2;
            }
        }
    }

    /**
     * Reads max_stack from the first CodeAttribute, or returns 0 if the method has none.
     */
    public final int getMaxStack(final int nr) {
        int i;
        final MethodInfo method = this.methods[nr];
        for(i = 0; i < method.attributesCount; ++i) {
            if (method.attributes[i] instanceof CodeAttribute)
                return ((CodeAttribute) method.attributes[i]).maxStack;
        }
        return 0;
    }

    /**
     * The name-and-type entry is looked up with the old indices before they change; after the new
     * Utf8 entries are added, that slot is rewritten so every method reference using it follows
     * the new name. If none matches (-1), only the method's own indices change.
     */
    public final void setMethodSignature(final int nr, final int accessFlags, final String name, final String signature) {
        final MethodInfo m = this.methods[nr];
        m.accessFlags = accessFlags;
        final int idx = findConstantIndex(new ConstantNameAndType(m.nameIndex, m.descriptorIndex));
        m.nameIndex = addConstant(new ConstantUtf8(name.replace('.','/')));
        m.descriptorIndex = addConstant(new ConstantUtf8(signature.replace('.','/')));
        if (idx != -1) {
            this.constantPool[idx] = new ConstantNameAndType(m.nameIndex, m.descriptorIndex);
        }
    }

    /**
     * Same steps as setMethodSignature, applied to a field: the old name-and-type is found before
     * the indices change and is then rewritten in place.
     */
    public final void setFieldSignature(final int nr, final int accessFlags, final String name, final String signature) {
        final FieldInfo f = this.fields[nr];
        f.accessFlags = accessFlags;
        final int idx = findConstantIndex(new ConstantNameAndType(f.nameIndex,f.descriptorIndex));
        f.nameIndex = addConstant(new ConstantUtf8(name.replace('.','/')));
        f.descriptorIndex = addConstant(new ConstantUtf8(signature.replace('.','/')));
        if (idx != -1) {
            this.constantPool[idx] = new ConstantNameAndType(f.nameIndex,f.descriptorIndex);
        }
    }

    /**
     * Sets the value on every CodeAttribute of the method, while getMaxStack reads only the first;
     * a method without one is left unchanged.
     */
    public final void setMaxStack(final int nr, final int n) {
        int i;
        final MethodInfo method = this.methods[nr];
        for(i = 0; i < method.attributesCount; ++i) {
            if (method.attributes[i] instanceof CodeAttribute)
                ((CodeAttribute) method.attributes[i]).maxStack = n;
        }
    }

    /**
     * Like setMaxStack, this updates every CodeAttribute of the method.
     */
    public final void setMaxLocals(final int nr, final int n) {
        int i;
        final MethodInfo method = this.methods[nr];
        for(i = 0; i < method.attributesCount; ++i) {
            if (method.attributes[i] instanceof CodeAttribute)
                ((CodeAttribute) method.attributes[i]).maxLocals = n;
        }
    }

    /**
     * Reads max_locals from the first CodeAttribute, or returns 0 if the method has none.
     */
    public final int getMaxLocals(final int nr) {
        int i;
        final MethodInfo method = this.methods[nr];
        for(i = 0; i < method.attributesCount; ++i) {
            if (method.attributes[i] instanceof CodeAttribute)
                return ((CodeAttribute) method.attributes[i]).maxLocals;
        }
        return 0;
    }

    /**
     * Get the type descriptor of the field entry
     * at the given index in the constant pool,
     * with slashes replaced by dots.
     *
     * @param idx The pool index of the field.
     * @return The descriptor of the field.
     */
    protected final String getFieldRefDescriptor(final int idx) {
        // Follows three slots in turn: the Fieldref, its name-and-type, then the descriptor Utf8;
        // a slot of the wrong type throws ClassCastException.
        final int nameAndTypeIdx = ((ConstantFieldref) this.constantPool[idx]).getNameAndTypeIndex();
        final int descriptorIdx = ((ConstantNameAndType) this.constantPool[nameAndTypeIdx]).getDescriptorIndex();
        return ((ConstantUtf8) this.constantPool[descriptorIdx]).getString().replace('/', '.');
    }

    /**
     * Get the number of stack slots a value of a
     * particular type consumes.
     *
     * @param desc The type as a string.
     * @return The number of stack slots consumed.
     * @exception IllegalStateException Thrown if the
     *            type is invalid.
     */
    protected final int getDescriptorSize(final String desc) {
        // Only the first character is inspected: "J" gives 2, "Ljava/lang/String;" gives 1 and
        // "[J" gives 1, since any array is a single reference.
        return typeSizeOf(desc.charAt(0));
    }

    /**
     * Long and double take two stack slots, void takes none, and references, arrays and the other
     * primitives take one; any other character throws IllegalStateException.
     */
    private static int typeSizeOf(final char typeChar) {
        switch (typeChar) {
            case 'B' :
            case 'C' :
            case 'F' :
            case 'I' :
            case 'L' :
            case 'S' :
            case 'Z' :
            case '[' :
                return 1;
            case 'D' :
            case 'J' :
                return 2;
            case 'V' :
                return 0;
            default :
                throw new IllegalStateException();
        }
    }

    /**
     * Get the UTF8 constant at the given pool
     * index.  The UTF8 string is returned in
     * its exact format without any normalization.
     *
     * @param idx The pool index of the UTF8 constant.
     * @return The value of the UTF8 constant.
     */
    protected final String getUtf8(final int idx) {
        // A slot that is not a Utf8 entry throws ClassCastException.
        return ((ConstantUtf8) this.constantPool[idx]).getString();
    }

    /**
     * Get the type of a particular field.
     *
     * @param nr The index of the field in the field table.
     * @return The field's type.
     */
    public final String getFieldType(final int nr) {
        // The field descriptor is returned with slashes turned into dots, unlike getFieldName.
        final FieldInfo field = this.fields[nr];
        return getUtf8(field.descriptorIndex).replace('/', '.');
    }

    /**
     * Get the name of a particular field.
     *
     * @param nr The index of the field in the field table.
     * @return The field's name.
     */
    public final String getFieldName(final int nr) {
        final FieldInfo field = this.fields[nr];
        // The name is returned exactly as stored, with no conversion.
        return getUtf8(field.nameIndex);
    }

    /**
     * Get the name of a particular method.
     *
     * @param nr The index of the method in the method table.
     * @return The method's name.
     */
    public final String getMethodName(final int nr) {
        final MethodInfo method = this.methods[nr];
        return getUtf8(method.nameIndex);
    }

    /**
     * Get the access flags for a particular field.
     *
     * @param i The index of the field in the field table.
     * @return The field's access flags.
     */
    public final boolean[] getFieldAccessFlags(final int i) {
        // Maps seven field bits to fixed positions; flags 0x0019 (1 + 8 + 16) set flags[0]
        // (public), flags[3] (static) and flags[4] (final).
        final FieldInfo f = this.fields[i];
        int j;
        final boolean[] flags = new boolean[7];
        for(j = 0; j < 7; ++j)
            flags[j] = false;

        if ((f.accessFlags & 1) > 0) flags[0] = true; //public
        if ((f.accessFlags & 2) > 0) flags[1] = true; //private
        if ((f.accessFlags & 4) > 0) flags[2] = true; //protected
        if ((f.accessFlags & 8) > 0) flags[3] = true; //static
        if ((f.accessFlags & 16) > 0) flags[4] = true; //final
        if ((f.accessFlags & 64) > 0) flags[5] = true; //volatile
        if ((f.accessFlags & 128) > 0) flags[6] = true; //transient
        return flags;
    }

    /**
     * Grows the array by exactly one when it is full and appends f; f's pool indices must already
     * refer to entries in this pool.
     */
    public final void addField(final FieldInfo f) {
        int count = this.fieldsCount;
        FieldInfo[] fields = this.fields;

        if (fields.length <= count) {
            this.fields = new FieldInfo[count+1];
            System.arraycopy(fields, 0, this.fields, 0, count);
            fields = this.fields;
        }
        fields[this.fieldsCount++] = f;
    }

    /**
     * Same growth rule as addField; the method's pool indices must already be valid for this pool.
     */
    public final void addMethod(final MethodInfo m) {
        int count = this.methodsCount;
        MethodInfo[] methods = this.methods;

        if (methods.length <= count) {
            this.methods = new MethodInfo[count+1];
            System.arraycopy(methods, 0, this.methods, 0, count);
            methods = this.methods;
        }
        methods[this.methodsCount++] = m;
    }

    /**
     * Shifts later entries left and clears the last slot; with count 4 and nr 1, entries 2 and 3
     * move to 1 and 2, slot 3 becomes null and the count becomes 3.
     */
    public final void removeMethod(final int nr) {
        final int count = this.methodsCount;
        final MethodInfo[] methods = this.methods;
        System.arraycopy(methods, nr+1, methods, nr, count - nr - 1);
        methods[--this.methodsCount] = null;
    }

    /**
     * Same shifting as removeMethod; pool entries used only by the removed field stay in the pool.
     */
    public final void removeField(final int nr) {
        final int count = this.fieldsCount;
        final FieldInfo[] fields = this.fields;
        System.arraycopy(fields, nr+1, fields, nr, count - nr - 1);
        fields[--this.fieldsCount] = null;
    }

    /**
     * Builds only methodsCount-style names for the first fieldsCount entries, returned raw without
     * converting slashes.
     */
    public final String[] getFieldNames() {
        final String names[] = new String[this.fieldsCount];
        for(int i = 0; i < this.fieldsCount; ++i) {
            final FieldInfo f = this.fields[i];
            names[i] = getUtf8(f.nameIndex);
        }
        return names;
    }

    /**
     * The descriptor is returned with slashes turned into dots, so getMethodNames and this method
     * differ in form.
     */
    public final String getMethodDescriptor(final int nr) {
        final MethodInfo method = this.methods[nr];
        return  getUtf8(method.descriptorIndex).replace('/', '.');
    }

    /**
     * Maps eight method bits to fixed positions; flags 0x0029 (1 + 8 + 32) set flags[0] (public),
     * flags[3] (static) and flags[5] (synchronized).
     */
    public final boolean[] getMethodAccessFlags(final int nr) {
        int j;
        final MethodInfo method = this.methods[nr];
        final boolean[] flags = new boolean[8];
        for(j = 0; j < 8; ++j)
            flags[j] = false;

        if ((method.accessFlags & 1) > 0) flags[0] = true; //public
        if ((method.accessFlags & 2) > 0) flags[1] = true; //private
        if ((method.accessFlags & 4) > 0) flags[2] = true; //protected
        if ((method.accessFlags & 8) > 0) flags[3] = true; //static
        if ((method.accessFlags & 16) > 0) flags[4] = true; //final
        if ((method.accessFlags & 32) > 0) flags[5] = true; //synchronized
        if ((method.accessFlags & 256) > 0) flags[6] = true; //native
        if ((method.accessFlags & 1024) > 0) flags[7] = true; //abstract
        return flags;
    }

    /**
     * Slot i must hold a ClassInfo; the name comes back with dots.
     */
    public final String getClassNameAt(final int i) {
        return getUtf8( ((ClassInfo) this.constantPool[i]).getClassNameIndex()).replace('/', '.');
    }

    /**
     * Get the descriptor of the method entry
     * at the given index in the constant pool,
     * with slashes replaced by dots.
     *
     * @param idx The pool index of the method.
     * @return The descriptor of the method.
     */
    protected final String getMethodRefDescriptor(final int idx) {
        // Follows the same three-slot path as getFieldRefDescriptor; a slot whose entry is not a
        // ConstantMethodref throws ClassCastException.
        final int nameAndTypeIdx = ((ConstantMethodref) this.constantPool[idx]).getNameAndTypeIndex();
        final int descriptorIdx = ((ConstantNameAndType) this.constantPool[nameAndTypeIdx]).getDescriptorIndex();
        return ((ConstantUtf8) this.constantPool[descriptorIdx]).getString().replace('/', '.');
    }

    /**
     * Joins owner, name and descriptor with a dot after the owner; owner "java/lang/Object", name
     * "toString" and descriptor "()Ljava/lang/String;" give
     * "java.lang.Object.toString()Ljava.lang.String;".
     */
    public final String getMethodRefFullName(final int i) {
        final int nameType =  ((ConstantMethodref)this.constantPool[i]).getNameAndTypeIndex();
        final int clazz =  ((ConstantMethodref)this.constantPool[i]).getClassIndex();
        final int className = ((ClassInfo) this.constantPool[clazz]).getClassNameIndex();
        final ConstantPoolEntry ownerEntry = this.constantPool[className];
        final int descriptor =  ((ConstantNameAndType)this.constantPool[nameType]).getDescriptorIndex();
        final int name =  ((ConstantNameAndType)this.constantPool[nameType]).getNameIndex();
        final ConstantPoolEntry nameEntry = this.constantPool[name];
        final ConstantPoolEntry descriptorEntry = this.constantPool[descriptor];
        return ((ConstantUtf8) ownerEntry).getString().replace('/', '.') + "." +
                ((ConstantUtf8) nameEntry).getString()  +
                ((ConstantUtf8) descriptorEntry).getString().replace('/', '.');
    }

    /**
     * Uses a space between the name and the descriptor, as in "java.lang.System.out
     * Ljava.io.PrintStream;".
     */
    public final String getFieldRefFullName(final int i) {
        final int nameType =  ((ConstantFieldref)this.constantPool[i]).getNameAndTypeIndex();
        final int clazz =  ((ConstantFieldref)this.constantPool[i]).getClassIndex();
        final int className = ((ClassInfo) this.constantPool[clazz]).getClassNameIndex();
        final ConstantPoolEntry ownerEntry = this.constantPool[className];
        final int descriptor =  ((ConstantNameAndType)this.constantPool[nameType]).getDescriptorIndex();
        final int name =  ((ConstantNameAndType)this.constantPool[nameType]).getNameIndex();
        final ConstantPoolEntry nameEntry = this.constantPool[name];
        final ConstantPoolEntry descriptorEntry = this.constantPool[descriptor];
        return ((ConstantUtf8) ownerEntry).getString().replace('/', '.') + "." +
                ((ConstantUtf8) nameEntry).getString()  + " " +
                ((ConstantUtf8) descriptorEntry).getString().replace('/', '.');
    }

    /**
     * Chooses the formatting by trying casts in order and catching ClassCastException: String,
     * Integer, Float, Long, then Double; an entry of none of these types lets the last
     * ClassCastException reach the caller.
     */
    public final String getConstantValueString(final int idx) {
        ConstantPoolEntry c;
        c = this.constantPool[idx];
        try {
            // If the cast fails, the exception is thrown before the assignment, so c still holds
            // the original entry for the casts in the catch blocks.
            c = this.constantPool[((ConstantString) c).getStringIndex()];
            // The text is wrapped in double quotes, and TextUtils.replaceAll is given a newline
            // and a backslash followed by n, so a stored "a\nb" comes out on one line.
            return '"' + TextUtils.replaceAll(((ConstantUtf8) c).getString(), "\n", "\\n") + '"';
        }
        catch(final ClassCastException cce1) {
            try {
                return String.valueOf(((ConstantInteger) c).getInt());
            }
            catch(final ClassCastException cce2) {
                try {
                    return String.valueOf(((ConstantFloat) c).getFloat());
                }
                catch(final ClassCastException cce3) {
                    try {
                        return String.valueOf(((ConstantLong) c).getLong());
                    }
                    catch(final ClassCastException cce4) {
                        return String.valueOf(((ConstantDouble) c).getDouble());
                    }
                }
            }
        }
    }

    /**
     * Get the stack effect of a method invocation.
     *
     * @param desc The method descriptor.
     * @return The argument slots minus the slots of the return value.
     * @exception IllegalStateException Thrown if the
     *            type is invalid.
     */
    protected final int getStackEffect(final String desc) {
        // Subtracts the size of the return type after ')' from the argument slots; "(IJ)D" gives 1
        // + 2 = 3 arguments minus 2, which is 1.
        final int nargs = countArgumentSlots(desc);
        for(int i = 0; i < desc.length(); i++) {
            final char ch = desc.charAt(i);
            if(ch == ')')
                return nargs - typeSizeOf(desc.charAt(i + 1));
        }
        // Reached only when the descriptor has no ')'.
        throw new IllegalStateException("Invalid method descriptor");
    }

    /**
     * Get the number of method arguments passes on
     * the stack for a particular method.
     *
     * @param desc The method descriptor.
     * @return The number of stack slots passed to the
     * method.
     * @exception IllegalStateException Thrown if the
     *            descriptor is invalid.
     */
    static int countArgumentSlots(final String desc) {
        // Characters that match no case, such as the leading '(', are simply skipped;
        // "(I[JLjava/lang/String;)V" counts 1 for I, 1 for [J and 1 for the String, giving 3.
        int i = 0;
        int n = 0;
        while(i < desc.length()) {
            switch(desc.charAt(i)) {
                // J and D fall through into the one-slot cases, so they add 2 in total.
                case 'J' :
                case 'D' :
                    n++;
                case 'B' :
                case 'C' :
                case 'S' :
                case 'Z' :
                case 'I' :
                case 'F' :
                    n++;
                    break;
                // Any array is one reference slot whatever its element type; the brackets are
                // skipped, and for an object element the class name is skipped up to ';'.
                case '[' :
                    char ch;
                    do
                        i++;
                    while((ch = desc.charAt(i)) == '[');
                    if(ch != 'L')
                        n++;
                    else {
                        do
                            i++;
                        while(desc.charAt(i) != ';');
                        n++;
                    }
                    break;
                // A class type is one slot; its name is skipped up to ';', and a missing ';'
                // throws StringIndexOutOfBoundsException.
                case 'L' :
                    do
                        i++;
                    while(desc.charAt(i) != ';');
                    n++;
                    break;
                case ')' :
                    return n;
            }
            i++;
        }
        // Reached only if the descriptor has no ')'.
        throw new IllegalStateException("Invalid method descriptor");
    }

    // Find the index inside the constant pool of a simple entry
    private int findConstantIndex(final ConstantPoolEntry match) {
        // A linear search by each entry's equals that returns the first match, so for a long or
        // double the first of its two slots is found; a null slot below the count throws
        // NullPointerException.
        for(int i = 1; i < this.constantPoolCount; i++) {
            if(this.constantPool[i].equals(match))
                return i;
        }
        return -1;
    }

    //section interfaces
    private void readInterfaces(final DataInputStream in) throws IOException {
        // The array is sized to the exact count, so the first addInterface after read grows it.
        this.interfacesCount = in.readUnsignedShort();
        this.interfaces = new int[this.interfacesCount];
        for(int i = 0; i < this.interfacesCount; ++i)
            this.interfaces[i] =  in.readUnsignedShort();
    }

    private void writeInterfaces(final DataOutputStream out) throws IOException {
        out.writeShort(this.interfacesCount);
        for(int i = 0; i<this.interfacesCount; ++i)
            out.writeShort(this.interfaces[i]);
    }

    //section fields
    private void readFields(final DataInputStream in, final ConstantPoolEntry[] constantPool) throws IOException {
        // Each FieldInfo reads its own bytes and is given the pool, which must already be read.
        this.fieldsCount = in.readUnsignedShort();
        this.fields = new FieldInfo[this.fieldsCount];
        for(int i = 0; i < this.fieldsCount; ++i) {
            this.fields[i] = new FieldInfo(in, constantPool);
            // The field is stored before this line because getFieldName reads it back from the
            // array.
            setChanged(); notifyObservers("Readed Field: " + getFieldName(i));
        }
    }

    private void writeFields(final DataOutputStream out) throws IOException {
        out.writeShort(this.fieldsCount);
        for(int i = 0; i<this.fieldsCount; ++i) {
            // Observers are told about each field before its bytes are written.
            setChanged(); notifyObservers("Writed Field " + this.fields[i]);
            this.fields[i].write(out);
        }
    }

    //section methods
    private void readMethods(final DataInputStream in, final ConstantPoolEntry[] constantPool) throws IOException {
        this.methodsCount = in.readUnsignedShort();
        this.methods = new MethodInfo[this.methodsCount];
        for(int i = 0; i < this.methodsCount; ++i) {
            // Like readFields, the method is stored first so that getMethodName can resolve its
            // name for the notification.
            this.methods[i] = new MethodInfo(in, constantPool);
            setChanged(); notifyObservers("Readed Method: " + getMethodName(i));
        }
    }

    private void writeMethods(final DataOutputStream out) throws IOException {
        out.writeShort(this.methodsCount);
        for(int i = 0; i<this.methodsCount; ++i) {
            setChanged(); notifyObservers("Writed Method " + this.methods[i]);
            this.methods[i].write(out);
        }
    }

    //section attributes
    private void readAttributes(final DataInputStream in, final ConstantPoolEntry[] constantPool) throws IOException {
        // Attribute.read picks each attribute's type using the pool, so the attributes must be
        // read after the pool.
        this.attributesCount = in.readUnsignedShort();
        this.attributes = new Attribute[this.attributesCount];
        for(int i = 0; i < this.attributesCount; ++i)
            this.attributes[i] = Attribute.read(in, constantPool);
    }

    private void writeAttributes(final DataOutputStream out) throws IOException {
        // Writes the count, then each attribute in its stored order.
        out.writeShort(this.attributesCount);
        for(int i = 0; i<this.attributesCount; ++i)
            this.attributes[i].write(out);
    }
}
