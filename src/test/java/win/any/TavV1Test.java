/*
 * Tests the Trend Micro collector against described registry keys. The installed helper writes the
 * product keys and the ntrtscan service, and the tests read back the row or the error key. They
 * cover a full install, the two service flags, no install, a missing update interval and
 * unreadable values; the last case also checks the logged script error. A final test runs the
 * class through ./run with --main to check the printed table.
 */
package win.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static win.utils.TestMachine.errorKey;
import static win.utils.TestMachine.row;
import static win.utils.TestMachine.run;

import com.ibm.jac.Message;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import win.utils.TestMachine;

public class TavV1Test {

    private static final String KEY = "[HKEY_LOCAL_MACHINE\\SOFTWARE\\TrendMicro\\PC-cillinNTCorp\\CurrentVersion";

    /** Trend Micro installed; each extra line is added to the Misc. key. */
    private static void installed(String running, String start, String updateSection, String... misc) throws Exception {
        // The Misc. section header comes last, so the running flag and every extra line end up as
        // values of that key; updateSection lands under Schedule Update.
        List<String> registry = new ArrayList<>(Arrays.asList(
                KEY + "]", "\"InstDate\"=\"2009/11/02\"", "\"Application Path\"=\"/opt/trend/\"",
                KEY + "\\Schedule Update]", updateSection, "\"TimeStamp\"=dword:4b506a30",
                KEY + "\\Schedule Clean]", "\"LastCleanTime\"=dword:4b4f9ae0",
                KEY + "\\Real Time Scan Configuration]", "\"Enable\"=dword:00000001",
                "[HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\ntrtscan]", "\"Start\"=dword:" + start,
                KEY + "\\Misc.]", "\"Running\"=dword:" + running));
        registry.addAll(Arrays.asList(misc));
        TestMachine.describe(registry.toArray(new String[0]), "service|ntrtscan|OfficeScanNT RealTime Scan|Running|Auto|/opt/trend/ntrtscan.exe");
    }

    /**
     * Default install: interval 0x78 (120) plus the three version values and the pattern date.
     */
    private static void installed(String running, String start) throws Exception {
        installed(running, start, "\"ScheduleUpdateInterval\"=dword:00000078", "\"ProgramVer\"=\"7.3\"", "\"VsApiNT-Ver\"=\"8.910.1002\"",
                "\"InternalPatternVer\"=\"6.810.00\"", "\"PatternDate\"=\"20100115\"");
    }

    @Test
    public void collectsTheInstalledProduct() throws Exception {
        installed("00000001", "00000002");
        Message[] messages = run("win.any.TavV1");

        // PatternDate "20100115" becomes midnight 15 January 2010 (month 0 is January). The update
        // and clean TimeStamp dwords are seconds and are multiplied by 1000 into milliseconds.
        assertEquals(Arrays.asList((short) 1, "7.3", "2009/11/02", "8.910.1002", "6.810.00",
                new Timestamp(new GregorianCalendar(2010, 0, 15).getTimeInMillis()), 120,
                new Timestamp(0x4b506a30 * 1000L), new Timestamp(0x4b4f9ae0 * 1000L), "/opt/trend/",
                (short) 1, (short) 1, (short) 1), row(messages[0], 1));
    }

    @Test
    public void theServiceFlagsComeFromRunningAndStart() throws Exception {
        // With Running 1 and Start 2 both flags were 1; Running 0 with Start 3 turns both columns
        // 10 and 11 to 0.
        installed("00000000", "00000003");
        List<Object> row = row(run("win.any.TavV1")[0], 1);

        assertEquals(Arrays.asList((short) 0, (short) 0), row.subList(10, 12));
    }

    @Test
    public void notInstalledLeavesEveryOtherColumnNull() throws Exception {
        TestMachine.describe(new String[0]);
        List<Object> row = row(run("win.any.TavV1")[0], 1);

        assertEquals((short) 0, row.get(0));
        // All twelve columns after the installed flag are null.
        assertEquals(Collections.nCopies(12, null), row.subList(1, 13));
    }

    @Test
    public void aMissingUpdateIntervalIsAnError() throws Exception {
        // The update section holds only an unrelated value, so the missing ScheduleUpdateInterval
        // makes the whole run an ERROR with key HCVHC0000E.
        installed("00000001", "00000002", "\"Other\"=dword:00000001");
        assertEquals("HCVHC0000E", errorKey(run("win.any.TavV1")));
    }

    @Test
    public void unreadableValuesAreLoggedAndGiveNoTimestamp() throws Exception {
        // Misc. gets no ProgramVer, so the script logs that it cannot open it, and "soon" cannot
        // be read as a date.
        installed("00000001", "00000002", "\"ScheduleUpdateInterval\"=dword:00000078", "\"PatternDate\"=\"soon\"");
        final List<List<Object>> rows = new ArrayList<>();
        String log = TestMachine.stdout(() -> rows.add(row(run("win.any.TavV1")[0], 1)));

        assertTrue(log, log.contains("HCVHC0033W The cscript //nologo script/win.any.TavV1/tav.vbs command returned the following error message: "
                + "Unable to open registry key \"HKLM\\SOFTWARE\\TrendMicro\\PC-cillinNTCorp\\CurrentVersion\\Misc.\\ProgramVer\" for reading."));
        // Values the script could not read arrive as the string "null", not as Java null; only the
        // unparsable pattern date becomes a null Timestamp.
        assertEquals(Arrays.asList("null", "2009/11/02", "null", "null", null), rows.get(0).subList(1, 6));
    }

    @Test
    public void itsOwnMainPrintsTheMessages() throws Exception {
        installed("00000001", "00000002");
        String out = TestMachine.runScript("--main", "win.any.TavV1");

        // The class's own main prints each message with its index and table name before the rows.
        assertTrue(out, out.startsWith("Message 0\t\nWIN_TAV_V1\n"));
        assertTrue(out, out.contains("  1 | 7.3 | 2009/11/02 | 8.910.1002 | 6.810.00 | 2010-01-15 00:00:00.0 | 120 |"));
    }
}
