package org.braranor.classhacker;

import java.io.DataOutputStream;

import unnamed.ClassFile;
import unnamed.FileHandle;

/**
 * Writes the open class back to the file it came from. The original is kept once as a .bak
 * file, as the hex editor's save does; progress is shown on the options title.
 */
final class SaveThread extends Thread {
    private final ClassHacker hacker;

    SaveThread(ClassHacker hacker) {
        this.hacker = hacker;
    }

    public void run() {
        try {
            ClassHacker.setTitleOnOptions(hacker, true);
            ClassFile classFile = ClassHacker.getClassFile(hacker);
            String path = hacker.getExplorer().getSelectedPath();
            FileHandle src = FileHandle.open(path);
            // The .bak is made only once. Later saves keep the first original and write over the
            // file itself.
            if (src.exists() && !FileHandle.exists(path + ".bak")) {
                src.rename(src.getName() + ".bak");
            }
            src.close();
            // A fresh handle on the same path. After a rename this path is free; otherwise the
            // existing file is written over.
            FileHandle dst = FileHandle.open(path);
            DataOutputStream out = new DataOutputStream(dst.openOutputStream());
            classFile.write(out);
            out.flush();
            dst.close();
        } catch (Throwable e) {
            hacker.alert(e);
        }
    }
}
