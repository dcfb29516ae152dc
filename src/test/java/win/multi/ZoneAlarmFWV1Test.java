/*
 * Tests the ZoneAlarm collector: a registry key gives the install folder and version, a
 * Registration key gives the install date, and the vsmon service gives the three flags at the end
 * of the row. An unrelated Spooler service is listed too, so only vsmon may set the flags. Without
 * the key only the installed flag is set, and an unreadable registry is an error.
 */
package win.multi;

import static org.junit.Assert.assertEquals;
import static win.utils.TestMachine.errorKey;
import static win.utils.TestMachine.row;
import static win.utils.TestMachine.run;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import win.utils.TestMachine;

public class ZoneAlarmFWV1Test {

    private static void zoneAlarm(String state, String mode) throws Exception {
        TestMachine.describe(new String[] {
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Zone Labs\\ZoneAlarm]",
                "\"InstallDirectory\"=\"/opt/za\"",
                "\"CurrentVersion\"=\"5.0 \"",
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Zone Labs\\ZoneAlarm\\Registration\\5.0]",
                "\"InstallDate\"=\"2004-05-17\"" },
                "service|Spooler|Print Spooler|Running|Auto|/windows/spoolsv.exe",
                "service|vsmon|TrueVector Internet Monitor|" + state + "|" + mode + "|/opt/za/vsmon.exe");
    }

    @Test
    public void reportsZoneAlarmAndItsService() throws Exception {
        zoneAlarm("Running", "Auto");
        assertEquals(Arrays.asList((short) 1, "/opt/za", "2004-05-17", "5.0 ", (short) 1, (short) 1, (short) 1),
                row(run("win.multi.ZoneAlarmFWV1")[0], 1));
    }

    @Test
    public void aStoppedManualServiceIsInactive() throws Exception {
        zoneAlarm("Stopped", "Manual");
        assertEquals(Arrays.asList((short) 0, (short) 0, (short) 0), row(run("win.multi.ZoneAlarmFWV1")[0], 1).subList(4, 7));
    }

    @Test
    public void withoutTheKeyOnlyInstalledIsSet() throws Exception {
        TestMachine.describe(new String[0]);
        List<Object> row = row(run("win.multi.ZoneAlarmFWV1")[0], 1);

        assertEquals((short) 0, row.get(0));
        assertEquals(Collections.nCopies(6, null), row.subList(1, 7));
    }

    @Test
    public void anUnreadableRegistryIsAnError() throws Exception {
        zoneAlarm("Running", "Auto");
        // Deleting registry.reg after describe leaves the machine without a registry, giving the
        // error key HCVWU0002E.
        new File(TestMachine.FOLDER, "registry.reg").delete();
        assertEquals("HCVWU0002E", errorKey(run("win.multi.ZoneAlarmFWV1")));
    }
}
