/*
 * Checks the start screen: the explorer is current, titled and lists c/ and e/, and the exit
 * command ends the MIDlet so the bridge no longer holds a context for it.
 */
package org.braranor.classhacker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends EmulatorTest {
    @Test
    public void startsOnTheFileListAndExits() throws Exception {
        assertSame(explorer(), current());
        assertEquals("Выберите файл", explorer().getTitle());
        assertEquals("[c/, e/]", rows(explorer()).toString());

        assertNotNull(MIDletBridge.getMIDletContext(hacker));
        press(hacker.getCmdExit(), explorer());
        assertNull(MIDletBridge.getMIDletContext(hacker));
    }
}
