/*
 * Drives the running MIDlet from JUnit through each class-editing screen. A class is compiled into
 * the emulator's "c/" folder and opened, and is then edited only by setting form fields and firing
 * the commands a user would. Before each step, the test waits for the expected screen to be
 * current. Results are checked on the screens' rows and fields. After a save they are checked on
 * the written bytes, which are parsed back with ClassFile and, where useful, by the JDK's javap
 * and java tools.
 */
package org.braranor.classhacker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.ClassFile;
import unnamed.MenuList;

/** Editing an open class, each part through ClassHacker's own commands in the running MIDlet. */
public class ClassEditingTest extends EmulatorTest {
    /**
     * name must match the class declared in source for "c/<name>.class" to exist; the helper
     * returns once the options list is current.
     */
    private static void openClass(String name, String source) throws Exception {
        compile(name, source);
        open("c/" + name + ".class");
        waitFor(() -> current() == hacker.getLOptions());
    }

    /** Chooses a row of the options list and waits for the screen it shows. */
    private static void option(String row, Displayable screen) throws Exception {
        // Waiting first makes sure the row is chosen on the options list and not on the screen
        // shown before it.
        waitFor(() -> current() == hacker.getLOptions());
        choose(hacker.getLOptions(), row);
        waitFor(() -> current() == screen);
    }

    private static void ok(Displayable d) throws Exception {
        press(hacker.getCmdOk(), d);
    }

    private static void back(Displayable d) throws Exception {
        press(hacker.getCmdBack(), d);
    }

    /** Highlights a row and fires the list's select command, as the phone's select key does. */
    private static void pick(MenuList list, String row) throws Exception {
        // selCommand is a private field of the List class in use; reading it by reflection gives
        // the exact command object the list fires for a select, so pressOn reaches the same
        // handler as the select key.
        Field select = List.class.getDeclaredField("selCommand");
        select.setAccessible(true);
        pressOn(list, row, (Command) select.get(list));
    }

    private static void select(MenuList list, int row) {
        list.setSelectedIndex(row, true);
    }

    /**
     * Replaces every flag: indices in on become true and all others false. For example,
     * setFlags(g, 1, 3) on a seven-item group yields [false, true, false, true, false, false,
     * false].
     */
    private static void setFlags(ChoiceGroup g, int... on) {
        boolean[] f = new boolean[g.size()];
        for (int i : on)
            f[i] = true;
        g.setSelectedFlags(f);
    }

    /**
     * Renders the whole selection as one Arrays.toString string, so a test compares every flag at
     * once.
     */
    private static String flags(ChoiceGroup g) {
        boolean[] f = new boolean[g.size()];
        g.getSelectedFlags(f);
        return Arrays.toString(f);
    }

    private static byte[] bytes(String path) throws Exception {
        // Reads the whole java.io.File that file(path) returns for the emulator path.
        return Files.readAllBytes(file(path).toPath());
    }

    /** Waits until the file reads as a whole class that passes the check (a save has ended). */
    private static void saved(String path, Predicate<ClassFile> check) throws Exception {
        // A file still being written either fails to parse, which counts as not yet, or still
        // holds old content that the check rejects; so the wait ends only on a full read that
        // passes.
        waitFor(() -> {
            ClassFile c = new ClassFile();
            try {
                c.read(new DataInputStream(new ByteArrayInputStream(bytes(path))));
            } catch (Exception e) {
                return false;
            }
            return check.test(c);
        });
    }

    @Test
    public void opensAClassOnTheOptionsListAndOtherFilesInTheHexEditor() throws Exception {
        openClass("Open", "class Open {}");
        assertEquals("Open.class", hacker.getLOptions().getTitle());
        // the reading's progress went to the explorer's title
        assertTrue(explorer().getTitle().startsWith("Readed"));

        // A file that is not a class opens in the hex editor with its bytes unchanged.
        Files.write(file("c/open.txt").toPath(), new byte[] { 1, 2, 3 });
        open("c/open.txt");
        waitFor(() -> current() == hacker.getHeEditor());
        assertArrayEquals(new byte[] { 1, 2, 3 }, hacker.getHeEditor().getData());

        // a class file cut short: an error over the explorer
        Files.write(file("c/Cut.class").toPath(), Arrays.copyOf(bytes("c/Open.class"), 20));
        open("c/Cut.class");
        waitFor(() -> current() instanceof Alert);
    }

    @Test
    public void editsTheConstantPool() throws Exception {
        // Each static final constant gives the pool an entry of its own kind, which the rows below
        // look for by their "Kind: value=" text.
        openClass("Pool", "class Pool { static final int I = 100000; static final float F = 1.5f;"
                + " static final long L = 5000000000L; static final double D = 2.5; static final String S = \"text\"; }");
        MenuList pool = hacker.getLConstantPool();
        option("Константный пул", pool);
        java.util.List<String> rows = rows(pool);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Integer: value=100000", "Float: value=1.5",
                "Long: value=5000000000", "Double: value=2.5", "UTF8: value=text")));
        // one row an entry, though a long or double fills two slots; no other kinds
        assertEquals(rows.size(), rows.stream().distinct().count());
        assertFalse(rows.stream().anyMatch(r -> r.startsWith("Class") || r.startsWith("String")));

        pick(pool, "Long: value=5000000000");
        assertEquals("Long: value=5000000000", hacker.getTbEditCP().getString());
        // The edit text uses the same "Kind: value=" form that the row shows.
        hacker.getTbEditCP().setString("Long: value=7");
        ok(hacker.getTbEditCP());
        java.util.List<String> changed = rows(pool);
        // The row count stays the same, so the entry was replaced, not added.
        assertEquals(rows.size(), changed.size());
        assertTrue(changed.contains("Long: value=7") && !changed.contains("Long: value=5000000000"));

        // text that does not parse: the pool stays, back on the list
        for (String text : new String[] { "seven", "Long: value=x" }) {
            pick(pool, "Long: value=7");
            hacker.getTbEditCP().setString(text);
            ok(hacker.getTbEditCP());
            assertEquals(changed, rows(pool));
            waitFor(() -> current() == pool);
        }
    }

    @Test
    public void addsEditsAndRemovesFields() throws Exception {
        openClass("Fields", "class Fields { int a; String b; }");
        MenuList list = hacker.getLFields();
        option("Поля", list);
        assertEquals("[a, b]", rows(list).toString());

        press(hacker.getCmdAdd(), list);
        // Flags 1 and 3 with descriptor J must read back unchanged when the field is picked again.
        setFlags(hacker.getCgFieldFlags(), 1, 3);
        hacker.getTfFieldName().setString("c");
        hacker.getTfType().setString("J");
        ok(hacker.getFFieldProps());
        assertEquals("[a, b, c]", rows(list).toString());

        pick(list, "c");
        assertEquals("[false, true, false, true, false, false, false]", flags(hacker.getCgFieldFlags()));
        assertEquals("c", hacker.getTfFieldName().getString());
        assertEquals("J", hacker.getTfType().getString());
        setFlags(hacker.getCgFieldFlags(), 0, 4);
        hacker.getTfFieldName().setString("d");
        // The type is entered with dots, not slashes, and is shown back exactly as entered.
        hacker.getTfType().setString("Ljava.lang.String;");
        ok(hacker.getFFieldProps());
        pick(list, "d");
        assertEquals("[true, false, false, false, true, false, false]", flags(hacker.getCgFieldFlags()));
        assertEquals("Ljava.lang.String;", hacker.getTfType().getString());
        back(hacker.getFFieldProps());

        // Removal acts on the selected row, here a, leaving b and the renamed d.
        select(list, 0);
        press(hacker.getCmdRemove(), list);
        assertEquals("[b, d]", rows(list).toString());
    }

    @Test
    public void addsEditsAndRemovesMethods() throws Exception {
        openClass("Methods", "class Methods { void m() {} }");
        MenuList list = hacker.getLMethods();
        option("Методы", list);
        assertEquals("[<init>, m]", rows(list).toString());

        press(hacker.getCmdAdd(), list);
        setFlags(hacker.getCgAccessFlags(), 0, 3);
        hacker.getTfMethodName().setString("n");
        hacker.getTfSignature().setString("()V");
        ok(hacker.getFMethodProps());
        assertEquals("[<init>, m, n]", rows(list).toString());
        pick(list, "n");
        // A newly added method's code opens as a lone return.
        assertEquals("return", hacker.getCodeEditor().getText().trim());
        back(hacker.getCodeEditor());

        select(list, 2);
        // Unlike pick, which opened the code, cmdProps opens the properties form of the selected
        // row, here n.
        press(hacker.getCmdProps(), list);
        // The method flag group has eight items; flags 0 and 3, set when n was added, read back in
        // place.
        assertEquals("[true, false, false, true, false, false, false, false]", flags(hacker.getCgAccessFlags()));
        assertEquals("n", hacker.getTfMethodName().getString());
        assertEquals("()V", hacker.getTfSignature().getString());
        setFlags(hacker.getCgAccessFlags(), 1);
        hacker.getTfMethodName().setString("k");
        hacker.getTfSignature().setString("(Ljava.lang.String;)I");
        ok(hacker.getFMethodProps());
        assertEquals("[<init>, m, k]", rows(list).toString());
        select(list, 2);
        press(hacker.getCmdProps(), list);
        assertEquals("[false, true, false, false, false, false, false, false]", flags(hacker.getCgAccessFlags()));
        assertEquals("(Ljava.lang.String;)I", hacker.getTfSignature().getString());
        back(hacker.getFMethodProps());

        // Removing m moves the renamed k up to row 1.
        select(list, 1);
        press(hacker.getCmdRemove(), list);
        assertEquals("[<init>, k]", rows(list).toString());
    }

    @Test
    public void changesTheClassProperties() throws Exception {
        openClass("Props", "public class Props {}");
        option("Свойства", hacker.getFClassProps());
        // A compiled public class shows class flags 0 and 2 set, and its superclass is written
        // with dots.
        assertEquals("[true, false, true, false, false]", flags(hacker.getCgClassFlags()));
        assertEquals("Props", hacker.getTfClassName().getString());
        assertEquals("java.lang.Object", hacker.getTfClassSuper().getString());

        setFlags(hacker.getCgClassFlags(), 0, 1, 2);
        hacker.getTfClassName().setString("p.Renamed");
        hacker.getTfClassSuper().setString("java.lang.Thread");
        ok(hacker.getFClassProps());
        // Reopened after ok, the form reads back the class's new flags, name and superclass.
        option("Свойства", hacker.getFClassProps());
        assertEquals("[true, true, true, false, false]", flags(hacker.getCgClassFlags()));
        assertEquals("p.Renamed", hacker.getTfClassName().getString());
        assertEquals("java.lang.Thread", hacker.getTfClassSuper().getString());
    }

    @Test
    public void addsEditsAndRemovesInterfaces() throws Exception {
        openClass("Ifaces", "abstract class Ifaces implements Runnable, java.io.Serializable {}");
        MenuList list = hacker.getLInterfaces();
        option("Интерфейсы", list);
        assertEquals("[java.lang.Runnable, java.io.Serializable]", rows(list).toString());

        press(hacker.getCmdAdd(), list);
        hacker.getTbInterface().setString("java.lang.Cloneable");
        ok(hacker.getTbInterface());
        // Editing Serializable replaces it in place at row 1, while the added Cloneable went to
        // the end.
        pick(list, "java.io.Serializable");
        assertEquals("java.io.Serializable", hacker.getTbInterface().getString());
        hacker.getTbInterface().setString("java.util.RandomAccess");
        ok(hacker.getTbInterface());
        assertEquals("[java.lang.Runnable, java.util.RandomAccess, java.lang.Cloneable]", rows(list).toString());

        select(list, 0);
        press(hacker.getCmdRemove(), list);
        assertEquals("[java.util.RandomAccess, java.lang.Cloneable]", rows(list).toString());
    }

    @Test
    public void savesKeepingTheOriginalOnceAsBak() throws Exception {
        // The bytes are taken right after compiling, before the MIDlet touches the file, so they
        // are the original that the .bak must equal.
        byte[] original = Files.readAllBytes(compile("Saved", "class Saved { int x; }").toPath());
        open("c/Saved.class");
        MenuList fields = hacker.getLFields();
        option("Поля", fields);
        press(hacker.getCmdAdd(), fields);
        setFlags(hacker.getCgFieldFlags(), 0);
        hacker.getTfFieldName().setString("added");
        hacker.getTfType().setString("Ljava.util.List;");
        ok(hacker.getFFieldProps());
        back(fields);
        press(hacker.getCmdSave(), hacker.getLOptions());
        // Two fields in the saved file show that the added one was written.
        saved("c/Saved.class", c -> c.getFieldNames().length == 2);
        assertArrayEquals(original, bytes("c/Saved.class.bak"));
        String javap = jdk("javap", "-p", "-s", file("c/Saved.class").getPath());
        // javap shows flag 0 as public and the descriptor with slashes, though it was entered with
        // dots.
        assertTrue(javap, javap.contains("public java.util.List added;\n    descriptor: Ljava/util/List;"));

        // opened again it has the change; saved again, the .bak stays the original
        open("c/Saved.class");
        option("Поля", fields);
        assertEquals("[x, added]", rows(fields).toString());
        select(fields, 0);
        press(hacker.getCmdRemove(), fields);
        back(fields);
        press(hacker.getCmdSave(), hacker.getLOptions());
        saved("c/Saved.class", c -> c.getFieldNames().length == 1);
        // The second save must not overwrite the .bak with the first save's content.
        assertArrayEquals(original, bytes("c/Saved.class.bak"));
    }

    @Test
    public void backWithChangesAsksToSave() throws Exception {
        byte[] original = Files.readAllBytes(compile("Ask", "class Ask { int x; }").toPath());
        open("c/Ask.class");
        // Back with no change goes straight to the explorer, without asking.
        back(hacker.getLOptions());
        waitFor(() -> current() == explorer());

        MenuList fields = hacker.getLFields();
        MenuList accept = hacker.getLAccept();
        // "Отмена" (cancel) stays on the options list with the change kept, so the next pass skips
        // reopening and asks again. "Нет" (no) leaves the file as it was and makes no .bak. "Да"
        // (yes) saves.
        for (String answer : new String[] { "Отмена", "Нет", "Да" }) {
            // The explorer is current only at the start and after "Нет"; then the class is
            // reopened and a field removed, so there is a change to ask about.
            if (current() != hacker.getLOptions()) {
                open("c/Ask.class");
                option("Поля", fields);
                select(fields, 0);
                press(hacker.getCmdRemove(), fields);
                back(fields);
            }
            back(hacker.getLOptions());
            waitFor(() -> current() == accept);
            choose(accept, answer);
            waitFor(() -> current() == (answer.equals("Отмена") ? hacker.getLOptions() : explorer()));
            if (answer.equals("Нет"))
                assertTrue(Arrays.equals(original, bytes("c/Ask.class")) && !file("c/Ask.class.bak").exists());
        }
        // The last answer saved the file: no fields are left, and the original is kept as the
        // .bak.
        saved("c/Ask.class", c -> c.getFieldNames().length == 0);
        assertArrayEquals(original, bytes("c/Ask.class.bak"));
    }

    @Test
    public void makesANewClassWhoseMainPrints() throws Exception {
        show("c/");
        press(hacker.getCmdNewClass(), explorer());
        waitFor(() -> current() == hacker.getFClassProps());
        // A new class starts named main, extending java.lang.Object, with class flags 0 and 2 set.
        assertEquals("[true, false, true, false, false]", flags(hacker.getCgClassFlags()));
        assertEquals("main", hacker.getTfClassName().getString());
        assertEquals("java.lang.Object", hacker.getTfClassSuper().getString());
        ok(hacker.getFClassProps());
        // Done once the MIDlet has left its new-item state and written main.class.
        waitFor(() -> !ClassHacker.isNewItem(hacker) && file("c/main.class").exists());
        assertEquals("main.class", hacker.getLOptions().getTitle());

        MenuList methods = hacker.getLMethods();
        option("Методы", methods);
        press(hacker.getCmdAdd(), methods);
        // Flags 0 and 3 with signature ([Ljava.lang.String;)V must give a method the java launcher
        // accepts as main, as the last assert shows.
        setFlags(hacker.getCgAccessFlags(), 0, 3);
        hacker.getTfMethodName().setString("main");
        hacker.getTfSignature().setString("([Ljava.lang.String;)V");
        ok(hacker.getFMethodProps());
        pick(methods, "main");
        // Assembler text with one instruction a line; class names and descriptors use dots.
        hacker.getCodeEditor().setText("getstatic java.lang.System.out Ljava.io.PrintStream;\nldc \"hi\"\n"
                + "invokevirtual java.io.PrintStream.println(Ljava.lang.String;)V\nreturn");
        ok(hacker.getCodeEditor());
        back(methods);
        press(hacker.getCmdSave(), hacker.getLOptions());
        // A code length over 1 shows that more than the default lone return was saved.
        saved("c/main.class", c -> c.getMethodNames().length == 1 && c.getCode(0).length > 1);
        // The saved class runs on the JDK and prints hi.
        assertEquals("hi", jdk("java", "-cp", file("c").getPath(), "main").trim());
    }
}
