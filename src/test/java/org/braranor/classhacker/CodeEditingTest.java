/*
 * Drives the running program through a class's Methods list to check its bytecode editor. Each
 * test compiles a small class with javac into the phone's c/ folder, opens it from the explorer
 * and presses the program's own commands on the event thread. The helpers must run in order:
 * methods() comes first. code() leaves the code editor on screen, where find(), opcode() and
 * okCode() act on it, and okCode() goes back to the Methods list. Results are read back through
 * cls(), the class file the program holds open.
 */
package org.braranor.classhacker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.ClassFile;
import unnamed.CodeEditor;
import unnamed.ExceptionEntry;
import unnamed.MenuList;

/** Editing a method's code through ClassHacker's own commands on the Methods list of an open class. */
public class CodeEditingTest extends EmulatorTest {
    /**
     * The class the program has open, read again after each command so the assertions see what the
     * editor stored.
     */
    private static ClassFile cls() {
        return ClassHacker.getClassFile(hacker);
    }

    /** Compiles a class, opens it and shows its Methods list. */
    private static void methods(String name, String source) throws Exception {
        // Without debug tables and built for release 8, the code texts and byte arrays the tests
        // expect don't depend on the JDK that runs them.
        compile(name, source, "-g:none", "--release", "8");
        open("c/" + name + ".class");
        waitFor(() -> current() == hacker.getLOptions());
        choose(hacker.getLOptions(), "Методы");
        waitFor(() -> current() == hacker.getLMethods());
    }

    /**
     * The row index also serves as the method number passed to ClassFile getters such as
     * getCode(m); a name not in the list gives -1.
     */
    private static int select(String method) {
        int i = indexOf(hacker.getLMethods(), method);
        hacker.getLMethods().setSelectedIndex(i, true);
        return i;
    }

    /** "Код" on a method: its text in the code editor. */
    private static String code(String method) throws Exception {
        select(method);
        // press() only hands the command to the event thread, so the editor is awaited before its
        // text is read.
        press(hacker.getCmdCode(), hacker.getLMethods());
        waitFor(() -> current() == hacker.getCodeEditor());
        return hacker.getCodeEditor().getText();
    }

    private static void ok(Displayable d) throws Exception {
        press(hacker.getCmdOk(), d);
    }

    /**
     * Only fits text that assembles: on an error the program shows an alert instead of the Methods
     * list, and the wait would time out.
     */
    private static void okCode() throws Exception {
        ok(hacker.getCodeEditor());
        waitFor(() -> current() == hacker.getLMethods());
    }

    /**
     * One "start,end,handler,catchType;" group for each entry, so whole tables compare as strings;
     * a catch type of 0 marks a catch-all entry.
     */
    private static String table(int m) {
        StringBuilder b = new StringBuilder();
        for (ExceptionEntry e : cls().getExceptionTable(m))
            b.append(e.startPc + "," + e.endPc + "," + e.handlerPc + "," + e.catchType + ";");
        return b.toString();
    }

    private static String alertText() throws Exception {
        waitFor(() -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    /** "Поиск" in the code editor with the options set. */
    private static void find(String what, boolean fromTop, boolean ignoreCase) throws Exception {
        press(hacker.getCmdSearch(), hacker.getCodeEditor());
        waitFor(() -> current() == hacker.getFSearch());
        hacker.getTfSearch().setString(what);
        // The first flag searches from the top instead of from the caret; the second ignores case.
        hacker.getCgFindOptions().setSelectedFlags(new boolean[] { fromTop, ignoreCase });
        ok(hacker.getFSearch());
        waitFor(() -> current() == hacker.getCodeEditor());
    }

    /** "Ограничить стек" on the selected method. */
    private static void stack() throws Exception {
        press(hacker.getCmdStack(), hacker.getLMethods());
        waitFor(() -> current() == hacker.getTbStack());
    }

    private static String opcode() throws Exception {
        press(command(hacker.getCodeEditor(), "Опкод"), hacker.getCodeEditor());
        waitFor(() -> current() instanceof Form && ((Form) current()).getTitle().equals("Информация"));
        // Item 1 of the info form holds the description; item 0 is the text field where another
        // mnemonic can be typed.
        return ((StringItem) ((Form) current()).get(1)).getText();
    }

    @Test
    public void codeAndOkGiveEveryMethodItsCodeAndTableBack() throws Exception {
        // The source mixes a loop, a dense and a sparse switch, nested and multi-catch handlers,
        // interface and static calls, long, float and double constants, arrays, casts and the
        // phone's own APIs, so the round trip covers many instruction and constant kinds.
        methods("Round", "import java.util.*; import javax.microedition.io.*; import javax.microedition.io.file.*;"
                + " import javax.microedition.lcdui.*; import javax.microedition.media.*; import javax.microedition.midlet.*;"
                + " class Round implements Runnable { int n; static long big; Object o; public void run() {}"
                + " int flow(int a, int k) { int s = 0; for (int i = 0; i < a; i++) { if (i % 2 == 0) s += i; else s -= k; }"
                + "  switch (k) { case 1: s = 5; break; case 2: s = 7; break; case 3: s--; break; default: s = 0; }"
                + "  switch (s) { case 10: return 1; case 1000: return 2; case -5: return 3; } return s; }"
                + " Object tries(Object p) { try { n = 1; try { n = Integer.parseInt((String) p); }"
                + "  catch (NumberFormatException e) { n = -1; } } catch (ClassCastException | ArithmeticException e) { n = -2; }"
                + "  catch (RuntimeException e) { n = -3; } return o; }"
                + " void calls(Runnable r, Vector v, Display d, Form f, Connection c, FileConnection fc, Player p, MIDlet m)"
                + "  throws Exception { r.run(); v.addElement(\"s\\nt\"); run(); big = Math.max(big, 5000000000L);"
                + "  o = new Object[] { new Float(1.5f * n), new Double(2.5 + n), new Integer(123456), new int[2][3] };"
                + "  if (o instanceof String) o = (String) o; d.setCurrent(f); c.close(); fc.exists(); p.start();"
                + "  m.notifyDestroyed(); o = (FileConnection) Connector.open(\"file:///c/\"); Manager.getSupportedContentTypes(null); } }");
        roundTrip(cls().getMethodNames());
    }

    /**
     * "Код" and OK with no change on each method leave its code and exception table as they were;
     * gives the code texts shown.
     */
    private static String roundTrip(String... names) throws Exception {
        // One ClassFile is read for the whole loop; each method's code is cloned before its editor
        // opens, so the check after OK compares against that earlier snapshot.
        ClassFile c = cls();
        StringBuilder texts = new StringBuilder();
        for (String name : names) {
            int m = select(name);
            int[] code = c.getCode(m).clone();
            String table = table(m);
            // Each text ends with a newline, so the texts of all the methods can be matched as one
            // string.
            texts.append(code(name)).append('\n');
            okCode();
            assertArrayEquals(name, code, c.getCode(m));
            assertEquals(name, table, table(m));
        }
        return texts.toString();
    }

    @Test
    public void finallyAndSynchronizedBlocksKeepTheirCatchAllEntries() throws Exception {
        methods("Fin", "public class Fin { static int n;"
                + " static String both(int x) { try { return \"v\" + (10 / x); } finally { n++; } }"
                + " static void lock(Object o) { synchronized (o) { n += 2; } }"
                + " public static void main(String[] a) { try { both(0); } catch (ArithmeticException e) { }"
                + "  System.out.println(both(5) + \" \" + n); lock(a); System.out.println(n); } }");
        // Both methods start out with catch-all entries, which javac makes for finally and
        // synchronized.
        assertTrue(table(select("both")).contains(",0;") && table(select("lock")).contains(",0;"));
        // each method's catch-all handlers, and the synchronized entry whose handler is its own start
        String texts = roundTrip("both", "lock");
        // (?s) lets .* cross lines. The pattern needs a ".catch0 :" label, and after it a ".tryN:"
        // label directly followed by ".catchN :" with the same N through the back-reference \1.
        // That is the entry whose handler starts where its own range starts.
        assertTrue(texts, texts.matches("(?s).*\\.catch0 :\n.*\\.try(\\d):\n\\.catch\\1 :\n.*"));
        press(hacker.getCmdBack(), hacker.getLMethods());
        waitFor(() -> current() == hacker.getLOptions());
        // Save writes the class file on another thread, so waitForIdle() holds the JVM run until
        // it ends.
        press(hacker.getCmdSave(), hacker.getLOptions());
        waitForIdle();
        // both(0) throws but its finally still makes n 1. both(5) gives "v2" and makes n 2, which
        // prints "v2 2". lock adds 2, which prints 4.
        assertEquals("v2 2\n4\n", jdk("java", "-cp", file("c").getPath(), "Fin"));
    }

    @Test
    public void editedCodeGivesTheMethodThatCodeAndAnErrorShowsTheAlert() throws Exception {
        methods("Edit", "class Edit { int two() { return 2; } }");
        String text = code("two");
        // With -g:none only slot 0 is named, as this.
        assertEquals(".var 0 = this\niconst_2\nireturn", text);
        hacker.getCodeEditor().setText(text.replace("iconst_2", "bipush 40\niconst_2\niadd"));
        okCode();
        int m = select("two");
        // bipush 40 takes two bytes (16, 40), then iconst_2 is 5, iadd 96 and ireturn 172. Max
        // stack is 2 because 40 and 2 are on the stack together.
        int[] code = { 16, 40, 5, 96, 172 };
        assertArrayEquals(code, cls().getCode(m));
        assertEquals(2, cls().getMaxStack(m));

        code("two");
        // The label is never defined; the alert must appear and the code stored before must stay.
        hacker.getCodeEditor().setText("goto Nowhere\nireturn");
        ok(hacker.getCodeEditor());
        assertTrue(alertText().startsWith("java.lang.NullPointerException"));
        assertArrayEquals(code, cls().getCode(m));
    }

    @Test
    public void maxStackShowsStoresAndComputesTheMethodsValue() throws Exception {
        // Max stack is 5, reached in the handler. It pushes this for putfield, then n, then this
        // and n again, then n*2 and n for the sum, so five values are on the stack at once.
        methods("Stack", "class Stack { int n; int deep(Object p) { try { n = p.hashCode(); } catch (RuntimeException e)"
                + " { n = Math.max(n, Math.min(n + 1, Math.abs(n * 2 + n))); } return n; } int one() { return 1; } }");
        MenuList list = hacker.getLMethods();
        TextBox box = hacker.getTbStack();
        int m = select("deep");
        stack();
        // The box starts with the method's stored value.
        assertEquals("5", box.getString());
        box.setString("9");
        ok(box);
        waitFor(() -> current() == list);
        assertEquals(9, cls().getMaxStack(m));

        // the handler needs more than the code before it; nothing stored before OK
        stack();
        // Auto only fills the box; the stored value stays 9 until OK, and Back drops it.
        press(command(box, "Авто"), box);
        assertEquals("5", box.getString());
        assertEquals(9, cls().getMaxStack(m));
        press(hacker.getCmdBack(), box);
        waitFor(() -> current() == list);

        // two depths meet at the label
        code("one");
        // Branching at ifeq leaves 0 values on the stack, while falling through pushes iconst_2,
        // so L is reached at depths 0 and 1.
        hacker.getCodeEditor().setText("iconst_1\nifeq L\niconst_2\nL:\nireturn");
        okCode();
        select("one");
        stack();
        press(command(box, "Авто"), box);
        assertTrue(alertText().contains("Автоматически не получилось"));
    }

    @Test
    public void searchGoesOnFromTheCaretOrTheTopAndMayIgnoreCase() throws Exception {
        methods("Find", "class Find { void calls() { toString(); hashCode(); } }");
        String text = code("calls");
        CodeEditor editor = hacker.getCodeEditor();
        // 6 is the length of "invoke": after a hit the caret sits just past the match.
        int first = text.indexOf("invoke") + 6;
        int second = text.indexOf("invoke", first) + 6;
        find("invoke", false, false);
        assertEquals(first, editor.getCaretPosition());
        find("invoke", false, false);
        assertEquals(second, editor.getCaretPosition());
        find("invoke", true, false);
        assertEquals(first, editor.getCaretPosition());
        // A match that differs in case is not found, so the caret stays where it was; with ignore
        // case set, the next call finds the second one.
        find("INVOKE", false, false);
        assertEquals(first, editor.getCaretPosition());
        find("INVOKE", false, true);
        assertEquals(second, editor.getCaretPosition());
    }

    @Test
    public void opcodeShowsTheInfoOfTheLinesMnemonicAndOfATypedOne() throws Exception {
        methods("Info", "class Info { int n; int get() { return n; } }");
        code("get");
        find("getfield", false, false);
        // The caret is on the getfield line, so its info is shown; 0xb4 is that opcode's value.
        assertEquals("Доступ к полю\nПолная форма: getfield\nКраткая форма: getfield\nЧисловое значение: 0xb4", opcode());
        Form info = (Form) current();
        ((TextField) info.get(0)).setString("aload_0");
        ok(info);
        assertEquals("Кладет на стек соответствующую переменную\nПолная форма: aload_0\nКраткая форма: aload\n"
                + "Числовое значение: 0x2a", ((StringItem) info.get(1)).getText());

        // an empty line has no mnemonic
        press(hacker.getCmdBack(), info);
        waitFor(() -> current() == hacker.getCodeEditor());
        hacker.getCodeEditor().setText("\nreturn");
        assertTrue(opcode().startsWith("Не делает ничего"));
    }
}
