/*
 * Tests the file explorer by making files and folders directly under the emulator's file system,
 * listing a folder with show() and pressing the explorer's commands. The listing is filled on
 * another thread, so each check polls listing(), which reads the listed path and the rows under
 * the explorer's lock. Every test works in its own folder under c/ or e/, because one emulator and
 * one file system serve the whole class.
 */
package org.braranor.classhacker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ExplorerTest extends EmulatorTest {
    /**
     * A path ending in "/" makes a folder, any other an empty file; each must be new, so a name an
     * earlier test already made fails here.
     */
    private static void mk(String... paths) throws Exception {
        for (String p : paths)
            assertTrue(p.endsWith("/") ? file(p).mkdirs() : file(p).createNewFile());
    }

    /** The folder listed and its rows, e.g. "c/[.., a.txt]", read under the lock the explorer swaps them in. */
    private static String listing() throws Exception {
        // Taking the lock keeps the path and the rows from coming from two different listings.
        synchronized (explorer()) {
            return field(explorer(), "listedPath") + rows(explorer()).toString();
        }
    }

    private static void waitForListing(String expected) throws Exception {
        waitFor(() -> listing().equals(expected));
    }

    /** Presses an explorer command that asks for a name, types it and presses OK. */
    private static void name(String command, String name) throws Exception {
        press(command, explorer());
        waitFor(() -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        // The text box is titled with the label of the command that opened it.
        assertEquals(command, box.getTitle());
        box.setString(name);
        press("OK", box);
    }

    private static void delete(String row) throws Exception {
        pressOn(explorer(), row, command(explorer(), "Удалить"));
    }

    @Test
    public void browsesFoldersWithIconsByExtension() throws Exception {
        mk("e/docs/", "e/docs/in.txt", "e/A.class", "e/A.bak", "e/b.txt");
        show("");
        choose(explorer(), "e/");
        // '..' and folders come before files; A.bak is row 2, A.class row 3 and b.txt row 4, the
        // rows the icon checks use.
        waitForListing("e/[.., docs/, A.bak, A.class, b.txt]");
        assertSame(field(hacker, "classIcon"), explorer().getImage(3));
        assertSame(field(hacker, "bakIcon"), explorer().getImage(2));
        assertNull(explorer().getImage(4));

        choose(explorer(), "docs/");
        waitForListing("e/docs/[.., in.txt]");
        choose(explorer(), "..");
        waitForListing("e/[.., docs/, A.bak, A.class, b.txt]");
        // Going up highlights the folder just left, docs/ at row 1.
        assertEquals(1, explorer().getSelectedIndex());
        choose(explorer(), "..");
        // The roots listing has no ".." row.
        waitForListing("[c/, e/]");
    }

    @Test
    public void newFileIsCreatedEmptyAndListed() throws Exception {
        mk("c/nf/");
        show("c/nf/");
        name("Новый файл", "one.txt");
        waitForListing("c/nf/[.., one.txt]");
        assertTrue(file("c/nf/one.txt").isFile() && file("c/nf/one.txt").length() == 0);
    }

    @Test
    public void newFolderIsCreatedAndListed() throws Exception {
        mk("c/nd/");
        show("c/nd/");
        name("Новая папка", "sub");
        waitForListing("c/nd/[.., sub/]");
        assertTrue(file("c/nd/sub").isDirectory());
    }

    @Test
    public void backAndExistingNamesLeaveTheFolderAsItWas() throws Exception {
        mk("c/ex/old/", "c/ex/old/in.txt");
        Files.write(file("c/ex/keep.txt").toPath(), "data".getBytes());
        show("c/ex/");
        press("Новая папка", explorer());
        waitFor(() -> current() instanceof TextBox);
        ((TextBox) current()).setString("none");
        press("Назад", current());
        waitFor(() -> current() == explorer());
        for (String[] command : new String[][] { { "Новый файл", "keep.txt" }, { "Новая папка", "old" } }) {
            // Clearing the rows first means the wait below passes only once the folder has been
            // listed again after OK.
            hacker.getDisplay().callSerially(() -> explorer().deleteAll()); // on the event thread
            name(command[0], command[1]);
            waitForListing("c/ex/[.., old/, keep.txt]"); // listed again: no error, nothing added
        }
        assertEquals("data", new String(Files.readAllBytes(file("c/ex/keep.txt").toPath())));
        assertTrue(file("c/ex/old/in.txt").exists());
        assertFalse(file("c/ex/none").exists());
    }

    @Test
    public void deleteRemovesTheHighlightedFile() throws Exception {
        mk("c/del/", "c/del/gone.txt", "c/del/stays.txt");
        show("c/del/");
        delete("gone.txt");
        waitForListing("c/del/[.., stays.txt]");
        assertFalse(file("c/del/gone.txt").exists());
    }

    @Test
    public void failuresShowAnErrorAndReturnToTheExplorer() throws Exception {
        mk("c/err/full/", "c/err/full/x.txt");
        show("c/err/");
        // A folder that still holds a file can't be deleted, so the error alert shows and the
        // folder and its file remain.
        delete("full/");
        waitFor(() -> current() instanceof Alert);
        Alert alert = (Alert) current();
        assertEquals("Ошибка", alert.getTitle());
        press(Alert.DISMISS_COMMAND, alert);
        waitFor(() -> current() == explorer());
        waitForListing("c/err/[.., full/]");
        assertTrue(file("c/err/full/x.txt").exists());

        show(""); // nothing can be made beside the roots
        // At the roots the command shows an alert rather than a text box.
        press("Новая папка", explorer());
        waitFor(() -> current() instanceof Alert);
    }
}
