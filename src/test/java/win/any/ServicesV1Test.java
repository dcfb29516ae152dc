/*
 * Tests the services collector on a machine described only by service lines, and the error
 * returned when the script fails. Each row holds the display name, then a running flag and an
 * automatic-start flag as shorts.
 */
package win.any;

import static org.junit.Assert.assertEquals;
import static win.utils.TestMachine.errorKey;
import static win.utils.TestMachine.row;
import static win.utils.TestMachine.run;

import com.ibm.jac.Message;

import java.util.Arrays;

import org.junit.Test;

import win.utils.TestMachine;

public class ServicesV1Test {

    @Test
    public void listsEachServiceWithItsFlags() throws Exception {
        TestMachine.describe(new String[0],
                "service|vsmon|TrueVector Internet Monitor|Running|Auto|/opt/za/vsmon.exe",
                "service|Spooler|Print Spooler|Stopped|Manual|/windows/spoolsv.exe",
                "service|Dhcp|DHCP Client|Running|Manual|/windows/svchost.exe");
        Message[] messages = run("win.any.ServicesV1");

        assertEquals(4, messages[0].getDataVector().size());
        // Running with Auto gives 1 and 1; the DHCP row, Running with Manual, gives 1 and 0.
        assertEquals(Arrays.asList("TrueVector Internet Monitor", (short) 1, (short) 1), row(messages[0], 1));
        assertEquals(Arrays.asList("Print Spooler", (short) 0, (short) 0), row(messages[0], 2));
        assertEquals(Arrays.asList("DHCP Client", (short) 1, (short) 0), row(messages[0], 3));
    }

    @Test
    public void aFailingScriptGivesItsErrorMessage() throws Exception {
        // With the whole machine folder gone the script cannot run, and the collector returns a
        // single ERROR message with key HCVHC0014E.
        TestMachine.delete(TestMachine.FOLDER);
        assertEquals("HCVHC0014E", errorKey(run("win.any.ServicesV1")));
    }
}
