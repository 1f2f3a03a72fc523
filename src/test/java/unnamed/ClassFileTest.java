/*
 * Checks ClassFile reading and writing against real javac output. Two nested classes must be
 * written back byte for byte after a read. Every constant pool kind's text must parse back to an
 * equal entry, and malformed text must give null. addConstant must reuse equal entries, give longs
 * and doubles two slots and append new constants at the end of the pool.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ClassFileTest {
    /** A real class: every constant kind, an interface, fields, a try-catch, inner-class attributes. */
    static class Sample implements Runnable {
        /**
         * Each value is out of reach of the short constant instructions, so javac puts a long,
         * double, float and int into the pool.
         */
        long l = 1234567890123L;
        double d = 0.5;
        float f = 2.5f;
        int i = 99999;
        Object o;

        public void run() {
            try {
                o = String.valueOf(l + d + f + i);
            } catch (RuntimeException e) {
                o = e;
            }
        }
    }

    /** A lambda: method handle, method type and invokedynamic constants. */
    static class Lambda {
        /**
         * The lambda adds an invokedynamic call site and the handles and types its bootstrap
         * needs.
         */
        Runnable r = () -> {};
    }

    private static byte[] sample() throws IOException {
        return sample("Sample");
    }

    private static byte[] sample(String name) throws IOException {
        // The nested class's compiled bytes are named Outer$Inner.class beside this class on the
        // classpath.
        InputStream in = ClassFileTest.class.getResourceAsStream("ClassFileTest$" + name + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
            out.write(b);
        return out.toByteArray();
    }

    private static ClassFile read(byte[] b) throws IOException {
        ClassFile c = new ClassFile();
        c.read(new DataInputStream(new ByteArrayInputStream(b)));
        return c;
    }

    private static byte[] write(ClassFile c) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.write(new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    public void writesARealClassBackByteForByte() throws IOException {
        byte[] b = sample();
        // Equal bytes show that reading keeps every part in order and writing recomputes nothing
        // differently.
        assertArrayEquals(b, write(read(b)));
        b = sample("Lambda");
        ClassFile c = read(b);
        assertEquals("r", c.getFieldName(0));
        assertArrayEquals(b, write(c));
    }

    @Test
    public void parseReadsEveryKindsTextBackAndNothingElse() {
        // The texts include ':', '=' and a trailing space, an empty string, Long.MIN_VALUE and a
        // negative double, to test how parse splits and reads numbers.
        ConstantPoolEntry[] all = { new ConstantUtf8("a:b=c "), new ConstantUtf8(""), new ConstantInteger(-7),
                new ConstantFloat(1.5e-3f), new ConstantLong(Long.MIN_VALUE), new ConstantDouble(-0.25),
                new ConstantString(3), new ClassInfo(4), new ConstantFieldref(1, 2), new ConstantMethodref(3, 4),
                new ConstantInterfaceMethodref(5, 6), new ConstantNameAndType(7, 8) };
        for (ConstantPoolEntry e : all) {
            ConstantPoolEntry p = ConstantPoolEntry.parse(e.toString());
            // Both equality and the tag are checked, since the tag decides how the entry is
            // written.
            assertEquals(e.toString(), e, p);
            assertEquals(e.getTag(), p.getTag());
        }
        // Empty text, a lone word, a non-number and a missing field must each give null, not an
        // entry.
        for (String text : new String[] { "", "seven", "UTF8", "Integer: value=x", "NameAndType: name=1" })
            assertNull(text, ConstantPoolEntry.parse(text));
    }

    @Test
    public void addConstantReusesEqualEntriesAndGivesLongsAndDoublesTwoSlots() throws IOException {
        ClassFile c = read(sample());
        int n = c.getConstantPoolCount();
        // Sample already holds this long, so its existing index comes back and the pool does not
        // grow.
        int l = c.addConstant(new Long(1234567890123L));
        assertTrue(l < n);
        // Both slots of a long hold the same entry object.
        assertSame(c.getConstantEntry(l), c.getConstantEntry(l + 1));
        // Sample implements Runnable and its constructor calls Object.<init>, so both are found
        // and n stays the same.
        assertTrue(c.addConstant(new ClassRef("java.lang.Runnable")) < n);
        assertTrue(c.addConstant(new MethodRef(new ClassRef("java.lang.Object"), new ClassRef("V"), "<init>", null)) < n);
        assertEquals(n, c.getConstantPoolCount());

        // A new double goes at n and also fills n + 1, so the next new constant gets n + 2.
        assertEquals(n, c.addConstant(new Double(3.25)));
        assertEquals(new ConstantDouble(3.25), c.getConstantEntry(n + 1));
        assertEquals(n + 2, c.addConstant(new Integer(424242)));
        // The true flag makes the class an interface, so the reference gets tag 11, an interface
        // method ref; adding it again gives the same index.
        MethodRef run = new MethodRef(new ClassRef("java.lang.Runnable", true), new ClassRef("V"), "run", null);
        int r = c.addConstant(run);
        assertEquals(11, c.getConstantEntry(r).getTag());
        assertEquals(r, c.addConstant(run));

        // a long set in place fills both its slots: the old value is no longer found
        c.setConstantEntry(l, new ConstantLong(1));
        // The replaced long is found at its old index, while the old value no longer matches and
        // is appended at the end.
        assertEquals(l, c.addConstant(new Long(1)));
        int count = c.getConstantPoolCount();
        assertEquals(count, c.addConstant(new Long(1234567890123L)));
        // Writing, reading and writing again must give the same bytes, so a long set in place
        // survives a round trip.
        assertArrayEquals(write(c), write(read(write(c))));
    }
}
