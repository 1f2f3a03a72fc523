/*
 * Drives the hex editor canvas through the emulator as a user would. Each test writes a file under
 * c/, selects it in the explorer and waits for the editor screen. Key presses then go into the
 * canvas's keyPressed on the event thread, and the option list and edit box are filled in and
 * confirmed. The cursor offset is rebuilt from the canvas's private row, column, bytesPerRow and
 * baseOffset fields. The tests check the edited bytes, cursor and scroll movement, goto and
 * search, and what save and back leave on disk beside the .bak copy.
 */
package org.braranor.classhacker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import unnamed.HexEditorCanvas;
import unnamed.KeyCodes;

public class HexEditorTest extends EmulatorTest {
    /**
     * Reads a private int field of the canvas through the shared field helper and unboxes it.
     */
    private static int get(HexEditorCanvas h, String name) throws Exception {
        return (Integer) field(h, name);
    }

    private static void key(HexEditorCanvas h, int code) throws Exception {
        // keyPressed is protected in Canvas, so it is reached by reflection and made accessible
        // before each call.
        Method m = HexEditorCanvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        // The call runs through onEventThread, so the canvas handles the key on the event thread
        // and not on the test thread.
        onEventThread(() -> m.invoke(h, code));
    }

    private static void keys(HexEditorCanvas h, int action, int times) throws Exception {
        // getKeyCode turns a game action into the canvas's own key code, so the tests do not
        // depend on the emulated keypad layout.
        for (int i = 0; i < times; i++)
            key(h, h.getKeyCode(action));
    }

    /** FIRE, the option, its box filled in and OK; gives what the box showed first. */
    private static String option(HexEditorCanvas h, String row, String text) throws Exception {
        List options = (List) field(h, "optionsList");
        // Each screen switch is awaited before that screen is touched, so a selection or a string
        // never lands on a screen that is not shown yet.
        keys(h, Canvas.FIRE, 1);
        waitFor(() -> current() == options);
        options.setSelectedIndex(indexOf(options, row), true);
        press("OK", options);
        // A null text is for rows that open no box, such as deleting a byte; the canvas itself
        // comes back at once.
        if (text == null) {
            waitFor(() -> current() == h);
            return null;
        }
        TextBox box = (TextBox) field(h, "editBox");
        waitFor(() -> current() == box);
        // The box's first string is returned so a test can check what the editor filled in, e.g.
        // "00" for byte 0 of data().
        String shown = box.getString();
        box.setString(text);
        press("OK", box);
        waitFor(() -> current() == h);
        return shown;
    }

    /** The menu key, DOWN to the n-th command, FIRE. */
    private static void menu(HexEditorCanvas h, int n) throws Exception {
        // The tests use n = 0 to save and n = 1 to go back without writing.
        key(h, KeyCodes.getMenuKeyCode());
        keys(h, Canvas.DOWN, n);
        keys(h, Canvas.FIRE, 1);
    }

    /** The offset of the cursor, checked to be a byte on the screen. */
    private static int at(HexEditorCanvas h) throws Exception {
        // Offset = baseOffset + column + row * bytesPerRow; e.g. base 48, 16 per row, row 2,
        // column 3 gives 48 + 3 + 32 = 83.
        int row = get(h, "row"), column = get(h, "column"), perRow = get(h, "bytesPerRow");
        assertTrue(row >= 0 && row < get(h, "visibleRows") && column >= 0 && column < perRow);
        int at = get(h, "baseOffset") + column + row * perRow;
        assertTrue(at < h.getData().length);
        return at;
    }

    /** A file of several screens, byte i being i % 251. */
    private static byte[] data() {
        // Values run 0..250 and repeat every 251 bytes, so byte 2000 is 243 and no byte is
        // 251..255, which the search test relies on.
        byte[] b = new byte[3000];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (i % 251);
        return b;
    }

    /** The file's bytes, null while missing (the class save renames it before writing it anew). */
    private static byte[] read(String path) throws Exception {
        try {
            return Files.readAllBytes(file(path).toPath());
        } catch (NoSuchFileException e) {
            return null;
        }
    }

    /** Selects a file of c/ once the explorer has listed c/ afresh. */
    private static void select(String name) throws Exception {
        show("c/");
        choose(explorer(), name);
    }

    private static HexEditorCanvas openRaw(String name, byte[] b) throws Exception {
        // A null array reopens the file already on disk without rewriting it.
        if (b != null)
            Files.write(file("c/" + name).toPath(), b);
        select(name);
        waitFor(() -> current() == hacker.getHeEditor());
        return hacker.getHeEditor();
    }

    @Test
    public void rawFileShowsItsBytesAndAnOptionEditsThem() throws Exception {
        byte[] b = data();
        HexEditorCanvas h = openRaw("raw.bin", b);
        assertEquals("raw.bin", field(h, "title"));
        assertArrayEquals(b, h.getData());
        // Byte 0 of data() is 0, so the HEX box first shows "00"; after OK the byte is 0xAB.
        assertEquals("00", option(h, "HEX", "AB"));
        b[0] = (byte) 0xAB;
        assertArrayEquals(b, h.getData());
        // an empty or non-numeric box changes nothing
        option(h, "DEC", "");
        // "xy" is not hex, so nothing is inserted and the length stays 3000.
        option(h, "Вставить HEX", "xy");
        option(h, "Символ", "");
        assertArrayEquals(b, h.getData());
    }

    @Test
    public void deletingInAnEmptyFileLeavesItEmptyForInserts() throws Exception {
        HexEditorCanvas h = openRaw("empty.bin", new byte[0]);
        // Both the clear key and the delete row must leave an empty file empty without failing,
        // and an insert must still work afterwards.
        key(h, KeyCodes.getClearKeyCode());
        option(h, "Удалить байт", null);
        assertEquals(0, h.getData().length);
        option(h, "Вставить HEX", "41");
        assertArrayEquals(new byte[] { 0x41 }, h.getData());
    }

    @Test
    public void saveWritesTheEditsAndKeepsTheOriginalAsBak() throws Exception {
        byte[] b = data();
        HexEditorCanvas h = openRaw("save.bin", b);
        // "-2" is stored as the signed byte -2 (0xFE) at offset 0; command 0 then saves and
        // returns to the explorer.
        option(h, "DEC", "-2");
        menu(h, 0);
        waitFor(() -> current() == explorer());
        b[0] = -2;
        assertArrayEquals(b, read("c/save.bin"));
        // The .bak copy holds the bytes as they were before the save, so it equals a fresh data().
        assertArrayEquals(data(), read("c/save.bin.bak"));
    }

    @Test
    public void classAsBytesIsReadBackOnOkAndSaved() throws Exception {
        // A .class file opens the options list first, and its hex row shows the class's bytes in
        // the class editor, not the raw-file editor.
        byte[] b = Files.readAllBytes(compile("Hx", "public class Hx { int qqq; }").toPath());
        select("Hx.class");
        waitFor(() -> current() == hacker.getLOptions());
        choose(hacker.getLOptions(), "Hex-редактор");
        HexEditorCanvas h = hacker.getHeClass();
        waitFor(() -> current() == h);
        assertEquals("Hx.class", field(h, "title"));
        assertArrayEquals(b, h.getData());
        // The first 'q' in these bytes is in the field name "qqq", and overwriting it with 'z'
        // keeps every length, so the bytes still form a class.
        option(h, "Поиск символа c начала", "q");
        option(h, "Символ", "z");
        // The edited bytes are kept before leaving, since the save writes what the editor held.
        byte[] edited = h.getData();
        menu(h, 0);
        waitFor(() -> current() == hacker.getLOptions());
        press("Сохранить", hacker.getLOptions());
        // Polled, since the file is missing for a while during the save.
        waitFor(() -> Arrays.equals(edited, read("c/Hx.class")));
        assertArrayEquals(b, read("c/Hx.class.bak"));
    }

    @Test
    public void backFromTheClassBytesLeavesTheClassAsItWas() throws Exception {
        byte[] b = Files.readAllBytes(compile("Hy", "public class Hy { int qqq; }").toPath());
        select("Hy.class");
        waitFor(() -> current() == hacker.getLOptions());
        HexEditorCanvas h = hacker.getHeClass();
        choose(hacker.getLOptions(), "Hex-редактор");
        waitFor(() -> current() == h);
        option(h, "Поиск символа c начала", "q");
        option(h, "Символ", "z");
        // Command 1 goes back, and reopening the hex view must show the original bytes, so the
        // edits were dropped.
        menu(h, 1);
        waitFor(() -> current() == hacker.getLOptions());
        choose(hacker.getLOptions(), "Hex-редактор");
        waitFor(() -> current() == h);
        assertArrayEquals(b, h.getData());
    }

    @Test
    public void editsLandOnTheCursorByteInAScrolledView() throws Exception {
        HexEditorCanvas h = openRaw("edit.bin", data());
        ArrayList<Byte> want = new ArrayList<>();
        for (byte x : data())
            want.add(x);
        // Going to 2000 scrolls the view away from offset 0, so each edit is checked to land on
        // the cursor byte and not on its place on the screen.
        option(h, "Перейти", "2000");
        option(h, "DEC", "-20");
        keys(h, Canvas.RIGHT, 1);
        option(h, "Символ", "z");
        want.set(2000, (byte) -20);
        want.set(2001, (byte) 'z');
        // Each insert goes in at the cursor and leaves the cursor on the new bytes, so later
        // inserts come first: 2001 becomes a, b, c, q, -1, 0x7F, then 'z'.
        option(h, "Вставить HEX", "7F");
        option(h, "Вставить DEC", "-1");
        option(h, "Вставить символ", "q");
        option(h, "Вставить строку", "abc");
        want.addAll(2001, Arrays.asList((byte) 'a', (byte) 'b', (byte) 'c', (byte) 'q', (byte) -1, (byte) 0x7F));
        // The delete row removes 'a' at 2001, then the clear key removes 'b', which has moved into
        // 2001, so both removals index 2001.
        option(h, "Удалить байт", null);
        key(h, KeyCodes.getClearKeyCode());
        want.remove(2001);
        want.remove(2001);
        byte[] got = h.getData();
        assertEquals(want.size(), got.length);
        for (int i = 0; i < got.length; i++)
            assertEquals("byte " + i, (byte) want.get(i), got[i]);
    }

    @Test
    public void gotoAndSearchMoveTheCursorOntoTheByteTheyName() throws Exception {
        HexEditorCanvas h = openRaw("find.bin", data());
        option(h, "Перейти", "2500");
        assertEquals(2500, at(h));
        option(h, "Перейти", "100");
        assertEquals(100, at(h));
        option(h, "Перейти", "2000");
        option(h, "Поиск HEX", "07"); // 2000 % 251 == 243; 7 next at 2015
        assertEquals(2015, at(h));
        // From 2015 the next 7 is one cycle on: 2015 + 251 = 2266.
        option(h, "Поиск DEC", "7");
        assertEquals(2266, at(h));
        // 2266 % 251 == 7, so the next 113 is 106 bytes on, at 2372.
        option(h, "Поиск символа", "q"); // 113
        assertEquals(2372, at(h));
        // 0x71 is 113, and from the start its first place is offset 113.
        option(h, "Поиск HEX c начала", "71");
        assertEquals(113, at(h));
        option(h, "Перейти", "2999");
        // The signed byte -6 is 250, first found at offset 250 even though the cursor stood at the
        // end.
        option(h, "Поиск DEC c начала", "-6"); // 250
        assertEquals(250, at(h));
        option(h, "Поиск символа c начала", "q");
        assertEquals(113, at(h));
        // No byte is 0xFF and 3000 is past the last offset 2999, so neither step moves the cursor
        // off 113.
        option(h, "Поиск HEX", "FF");
        option(h, "Перейти", "3000");
        assertEquals(113, at(h));
    }

    @Test
    public void arrowKeysMoveTheCursorAndScrollWithinTheData() throws Exception {
        HexEditorCanvas h = openRaw("keys.bin", data());
        int perRow = get(h, "bytesPerRow"), rows = get(h, "visibleRows");
        // The cursor ends on row rows + 2 while only rows rows show, so the view scrolls down 3
        // rows.
        keys(h, Canvas.DOWN, rows + 2);
        assertEquals((rows + 2) * perRow, at(h));
        assertEquals(3 * perRow, get(h, "baseOffset"));
        // perRow + 1 presses right wrap past the row's end: one row down and one column on.
        keys(h, Canvas.RIGHT, perRow + 1);
        assertEquals((rows + 3) * perRow + 1, at(h));
        // Two presses left cross back over the row start to the previous row's last column.
        keys(h, Canvas.LEFT, 2);
        assertEquals((rows + 3) * perRow - 1, at(h));
        // Only rows + 2 presses are needed to reach row 0; the extra 3 leave the cursor there and
        // scroll the view back to 0.
        keys(h, Canvas.UP, rows + 5);
        assertEquals(perRow - 1, at(h));
        assertEquals(0, get(h, "baseOffset"));
        // perRow - 1 presses reach offset 0, and the last one is ignored.
        keys(h, Canvas.LEFT, perRow);
        assertEquals(0, at(h));
        // At the last byte, neither RIGHT nor DOWN moves past the end of the data.
        option(h, "Перейти", "2999");
        keys(h, Canvas.RIGHT, 1);
        assertEquals(2999, at(h));
        keys(h, Canvas.DOWN, 1);
        assertEquals(2999, at(h));
    }

    @Test
    public void backWritesNothingAndTheBakIsKeptFromTheFirstSave() throws Exception {
        byte[] b = data();
        HexEditorCanvas h = openRaw("twice.bin", b);
        option(h, "HEX", "11");
        // Back leaves the 0x11 edit unwritten, so the file still holds b.
        menu(h, 1);
        waitFor(() -> current() == explorer());
        assertArrayEquals(b, read("c/twice.bin"));
        for (int i = 0; i < 2; i++) {
            // Each round reopens the saved file, deletes its first byte and saves, so two rounds
            // drop bytes 0 and 1.
            openRaw("twice.bin", null);
            option(h, "Удалить байт", null);
            menu(h, 0);
            waitFor(() -> current() == explorer());
        }
        assertArrayEquals(Arrays.copyOfRange(b, 2, b.length), read("c/twice.bin"));
        // The second save keeps the .bak of the first one, so it still holds the original bytes.
        assertArrayEquals(b, read("c/twice.bin.bak"));
    }
}
