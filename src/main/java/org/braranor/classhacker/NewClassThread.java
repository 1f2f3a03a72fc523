package org.braranor.classhacker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import unnamed.Assembler;
import unnamed.ClassFile;
import unnamed.FileHandle;
import unnamed.MethodDisassembler;

/**
 * Writes a new minimal class file (the class and its super class in the pool, nothing else) and
 * makes it the open class, so the options screen edits it and Save writes to its file.
 */
final class NewClassThread extends Thread {
    private final ClassHacker hacker;
    private final String path;
    private final int accessFlags;
    private final String name;
    private final String superName;

    NewClassThread(ClassHacker hacker, String path, int accessFlags, String name, String superName) {
        this.hacker = hacker;
        this.path = path;
        this.accessFlags = accessFlags;
        this.name = name;
        this.superName = superName;
    }

    /**
     * Builds the class file in memory, writes it to path, then reads the same bytes back as the
     * open class.
     */
    public void run() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeInt(0xcafebabe);
            // The minor version comes before the major one, so 3 then 45 is 45.3.
            dos.writeShort(3);  // version 45.3
            dos.writeShort(45);
            // The count is one more than the last index, so 5 gives entries 1 to 4.
            dos.writeShort(5);  // pool: #1 name, #2 class #1, #3 super name, #4 class #3
            dos.writeByte(1);
            // writeUTF puts a u2 length before the modified UTF-8 bytes, which is the Utf8 entry
            // layout. Names are stored with '/' in place of '.'.
            dos.writeUTF(name.replace('.', '/'));
            dos.writeByte(7);
            dos.writeShort(1);
            dos.writeByte(1);
            dos.writeUTF(superName.replace('.', '/'));
            dos.writeByte(7);
            dos.writeShort(3);
            dos.writeShort(accessFlags);
            dos.writeShort(2);  // this
            dos.writeShort(4);  // super
            dos.writeShort(0);  // interfaces
            dos.writeShort(0);  // fields
            dos.writeShort(0);  // methods
            dos.writeShort(0);  // attributes
            dos.close();

            FileHandle file = FileHandle.open(path);
            OutputStream os = file.openOutputStream();
            os.write(bytes.toByteArray());
            os.flush();
            file.close();

            // Opened as on selecting it in the file list
            hacker.getExplorer().setSelectedPath(path);
            ClassFile classFile = new ClassFile();
            classFile.addObserver(hacker);
            ClassHacker.setClassFile(hacker, classFile);
            // Reads the bytes just built rather than the file, so the open class matches what was
            // written.
            classFile.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            ClassHacker.setAssembler(hacker, new Assembler(classFile));
            ClassHacker.setDisassembler(hacker, new MethodDisassembler(classFile));
            ClassHacker.setNewItem(hacker, false);
        } catch (Throwable e) {
            hacker.alert(e);
        }
    }
}
