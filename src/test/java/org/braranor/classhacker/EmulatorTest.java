package org.braranor.classhacker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Explorer;

/**
 * Starts the MIDlet as the emulator does, headless, with the phone's file system in a temporary
 * folder (one emulator a test class), and presses the program's own commands.
 */
public abstract class EmulatorTest {
    protected static File root;
    protected static ClassHacker hacker;

    @BeforeClass
    public static void startEmulator() throws Exception {
        File home = Files.createTempDirectory("classhacker").toFile();
        // MicroEmulator's file system lives under user.home, so this must be set before Headless
        // starts.
        System.setProperty("user.home", home.getPath());
        root = new File(home, ".microemulator/filesystem");
        // Two roots, c and e, which is why the explorer is ready at two rows.
        assertTrue(new File(root, "c").mkdirs() && new File(root, "e").mkdirs());
        Headless.main(new String[] { "--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", ClassHacker.class.getName() });
        hacker = (ClassHacker) MIDletBridge.getCurrentMIDlet();
        // the start screen is set on the event thread; the explorer is made before it
        waitFor(() -> current() != null && current() == explorer() && explorer().size() == 2);
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void waitFor(Condition condition) throws Exception {
        // The limit is 200 looks 50 ms apart, about 10 seconds.
        for (int i = 0; i < 200; i++) {
            try {
                if (condition.holds())
                    return;
            } catch (IndexOutOfBoundsException e) {
                // a list being refilled on the explorer's thread
            }
            Thread.sleep(50);
        }
        fail("timed out; current screen: " + current());
    }

    protected static Explorer explorer() {
        return hacker.getExplorer();
    }

    protected static Displayable current() {
        return hacker.getDisplay().getCurrent();
    }

    private static Object call(Displayable d, String name) throws Exception {
        // Looked up on Displayable itself, since getDeclaredMethod on a subclass does not see it.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** A private field of the object's class. */
    protected static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A command on the screen by its label. */
    protected static Command command(Displayable d, String label) throws Exception {
        for (Object c : (Vector<?>) call(d, "getCommands"))
            if (((Command) c).getLabel().equals(label))
                return (Command) c;
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Presses a command as the phone does: the screen's listener gets it on the event thread. */
    protected static void press(Command c, Displayable d) throws Exception {
        CommandListener target = listener(d);
        onEventThread(() -> target.commandAction(c, d));
    }

    private static CommandListener listener(Displayable d) throws Exception {
        CommandListener l = (CommandListener) call(d, "getCommandListener");
        // Screens with no listener of their own report to the MIDlet.
        return l != null ? l : hacker;
    }

    protected interface Action {
        void run() throws Exception;
    }

    /** Runs an action on the event thread, where the phone delivers keys and commands. */
    protected static void onEventThread(Action action) throws Exception {
        // An array, because the lambda cannot assign a local. A failure on the event thread is
        // rethrown here so the test fails.
        Throwable[] error = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        hacker.getDisplay().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                done.countDown();
            }
        });
        // A command that never returns fails the test after 20 seconds instead of hanging it.
        assertTrue("the event thread did not answer", done.await(20, TimeUnit.SECONDS));
        if (error[0] != null)
            throw new AssertionError(error[0]);
    }

    protected static void press(String label, Displayable d) throws Exception {
        press(command(d, label), d);
    }

    protected static int indexOf(List list, String row) {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(row))
                return i;
        // Gives -1 when no row matches.
        return -1;
    }

    /** Highlights a row and presses SELECT on it. */
    protected static void choose(List list, String row) throws Exception {
        pressOn(list, row, List.SELECT_COMMAND);
    }

    /**
     * Highlights a row and presses a command in one step on the event thread, where a listing is
     * swapped in; on the explorer, once no listing is pending.
     */
    protected static void pressOn(List list, String row, Command c) throws Exception {
        // The explorer fills its rows on another thread, so a row could be missing or shifted
        // until that ends.
        if (list == explorer())
            waitForIdle();
        CommandListener target = listener(list);
        onEventThread(() -> {
            // The index is found and used in the same event so the rows cannot change in between.
            int i = indexOf(list, row);
            assertTrue(row + " not in " + rows(list), i >= 0);
            list.setSelectedIndex(i, true);
            target.commandAction(c, list);
        });
    }

    /**
     * Waits until no thread but this one runs the program's code (a listing, a save), on two looks
     * in a row: a thread just started has no frames yet and counts as running.
     */
    protected static void waitForIdle() throws Exception {
        int[] quiet = new int[1];
        waitFor(() -> {
            // Any busy look resets the count. Only two idle looks in a row end the wait.
            quiet[0] = idle() ? quiet[0] + 1 : 0;
            return quiet[0] == 2;
        });
    }

    private static boolean idle() {
        Thread self = Thread.currentThread();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == self)
                continue;
            // A thread of this group that has no frames yet is counted as busy.
            if (t.getValue().length == 0 && t.getKey().getThreadGroup() == self.getThreadGroup())
                return false;
            for (StackTraceElement e : t.getValue())
                if (e.getClassName().startsWith("unnamed.") || e.getClassName().startsWith("org.braranor."))
                    return false;
        }
        return true;
    }

    protected static java.util.List<String> rows(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = list.getString(i);
        return Arrays.asList(rows);
    }

    /** Shows the explorer listing a folder ("" the roots, else ending '/') afresh. */
    protected static void show(String folder) throws Exception {
        waitForIdle();
        // The screen switch runs on the event thread. setPath and refresh run here, and the
        // listing they start is waited out.
        onEventThread(() -> hacker.switchDisplayable(null, explorer()));
        explorer().setPath(folder);
        explorer().refresh();
        waitForIdle();
    }

    /** Selects a file in the explorer, e.g. "c/A.class", and waits for the screen it opens. */
    protected static void open(String path) throws Exception {
        int slash = path.lastIndexOf('/');
        show(path.substring(0, slash + 1));
        choose(explorer(), path.substring(slash + 1));
        waitFor(() -> current() != explorer());
    }

    protected static File file(String path) {
        return new File(root, path);
    }

    /** Compiles a Java source with the JDK's compiler into the phone's folder c/, returns the class file. */
    protected static File compile(String className, String source, String... options) throws Exception {
        File dir = Files.createTempDirectory("src").toFile();
        File java = new File(dir, className + ".java");
        Files.write(java.toPath(), source.getBytes("UTF-8"));
        // Five more slots for "-cp", the classpath, "-d", the output folder and the source file,
        // after the caller's options.
        String[] args = new String[options.length + 5];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] { "-cp", System.getProperty("java.class.path"), "-d",
                file("c").getPath(), java.getPath() }, 0, args, options.length, 5);
        // Null streams send javac's messages to System.out and System.err. A nonzero result means
        // the compile failed.
        assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, args) == 0);
        return file("c/" + className + ".class");
    }

    /** Runs a JDK tool, asserts it ends well and gives its output. */
    protected static String jdk(String tool, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        // The tool comes from the JDK running the tests.
        cmd[0] = System.getProperty("java.home") + "/bin/" + tool;
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The "\A" delimiter reads all output as one token. It is read before waitFor so a full
        // pipe cannot stall the process.
        String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The output is the failure message when the tool exits nonzero.
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
