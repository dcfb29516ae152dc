/*
 * Tests the Norton/Symantec antivirus collector against a described 64-bit machine: each test
 * writes registry lines and machine lines, runs "win.any.NavV2" and checks the row at index 1 of
 * the first message. Each describe call empties the machine folder first, so extra files such as
 * Sylink.xml must be written after it. The tests cover version 10 keys under LANDesk, version 11
 * keys under Endpoint Protection with a server from Sylink.xml, the schedule types, version 5
 * SystemTime dates, and the warning printed when nothing is installed.
 */
package win.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static win.utils.TestMachine.row;
import static win.utils.TestMachine.run;

import com.ibm.jac.Message;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import win.utils.TestMachine;

/** A 64-bit machine, so the collector reads the Wow6432Node keys. */
public class NavV2Test {

    private static final String LANDESK = "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion";
    private static final String SEP = "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Symantec Endpoint Protection\\AV";

    /**
     * GregorianCalendar months count from zero, so time(2003, 5, 14, 10, 30) is 14 June 2003 at
     * 10:30 local time, and time(2004, 0, 1, 8, 0) is 1 January 2004 at 08:00.
     */
    private static Timestamp time(int year, int month, int day, int hour, int minute) {
        return new Timestamp(new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis());
    }

    /** Version 10 installed and protecting files, with the schedule given. */
    private static void version10(String... schedule) throws Exception {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and addAll
        // on it would throw UnsupportedOperationException. The list ends on the
        // PatternManager\Schedule section header, so the schedule lines appended next become
        // values of that key.
        List<String> registry = new ArrayList<>(Arrays.asList(
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Symantec AntiVirus\\Install\\10.1]",
                "\"InstallDir\"=\"/opt/sav\"",
                LANDESK + "]",
                "\"PatternFileDate\"=hex:21,05,0e,0a,1e,00",
                "\"TimeOfLastScan\"=hex:22,00,01,08,00,00",
                "\"Parent\"=\"avserver01\"",
                LANDESK + "\\Storages\\Filesystem\\RealTimeScan]",
                "\"OnOff\"=dword:00000001",
                LANDESK + "\\Storages\\InternetMail\\RealTimeScan]",
                "\"OnOff\"=dword:00000000",
                LANDESK + "\\PatternManager\\Schedule]"));
        registry.addAll(Arrays.asList(schedule));
        // The file line gives Rtvscan.exe under the InstallDir with version 10.1.5.5000, which
        // comes back as the first column; the process line lists Rtvscan.exe as running.
        TestMachine.describe(registry.toArray(new String[0]), "file|/opt/sav/Rtvscan.exe|10.1.5.5000", "process|Rtvscan.exe");
    }

    @Test
    public void collectsVersion10FromTheRegistryAndTheScript() throws Exception {
        // MinofDay 0x7d is 125, which the row reports as "02:05" (125 minutes after midnight);
        // DayOfWeek 3 comes back as 3 in column 2.
        version10("\"Enabled\"=dword:00000001", "\"Type\"=hex:00,00,00,02", "\"DayOfWeek\"=dword:00000003", "\"MinofDay\"=dword:0000007d");
        Message[] messages = run("win.any.NavV2");

        // Two entries means one data row after index 0.
        assertEquals(2, messages[0].getDataVector().size());
        assertEquals(Arrays.asList("10.1.5.5000", "02:05", 3, null, time(2003, 5, 14, 10, 30), time(2004, 0, 1, 8, 0),
                "1", "0", "0", "1", "0", "avserver01", null, null), row(messages[0], 1));
    }

    @Test
    public void version11ReadsItsKeysAndSylinkXml() throws Exception {
        // The install folder sits inside the machine folder so Sylink.xml can be written under it
        // with a relative path.
        String install = new java.io.File(TestMachine.FOLDER, "sep").getPath();
        TestMachine.describe(new String[] {
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Symantec AntiVirus\\Install\\11.0]",
                "\"InstallDir\"=\"" + install + "\"",
                SEP + "]",
                "\"PatternFileDate\"=hex:21,05,0e,0a,1e,00",
                "\"TimeOfLastScan\"=hex:22,00,01,08,00,00",
                SEP + "\\Storages\\Filesystem\\RealTimeScan]",
                "\"OnOff\"=dword:00000001",
                SEP + "\\Storages\\InternetMail\\RealTimeScan]",
                "\"OnOff\"=dword:00000000",
                SEP + "\\Storages\\LotusNotes\\RealTimeScan]",
                "\"OnOff\"=dword:00000001",
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Symantec Endpoint Protection\\LiveUpdate\\Schedule]",
                "\"Enabled\"=dword:00000001",
                "\"Type\"=hex:00,00,00,01",
                "\"MinofDay\"=dword:000001e0" },
                "file|" + install + "/Rtvscan.exe|11.0.6005", "process|LUALL.EXE");
        // Written after describe, which would otherwise delete it. The server address HostA comes
        // back lowercased as "hosta" in column 11.
        TestMachine.write("sep/Sylink.xml", "<ServerSettings>", "<Server Address=\"HostA\" Port=\"8014\"/>", "</ServerSettings>");
        Message[] messages = run("win.any.NavV2");

        // MinofDay 0x1e0 is 480, reported as "08:00"; with no DayOfWeek value, column 2 is null.
        assertEquals(Arrays.asList("11.0.6005", "08:00", null, null, time(2003, 5, 14, 10, 30), time(2004, 0, 1, 8, 0),
                "1", "0", "1", "0", "1", "hosta", null, null), row(messages[0], 1));
    }

    @Test
    public void scheduleTypes() throws Exception {
        // Each version10 call rewrites the whole machine, so the four cases below do not see each
        // other's values. Here DayOfMonth 0x0f (15) fills column 3 and MinofDay 0 gives "00:00".
        version10("\"Enabled\"=dword:00000001", "\"Type\"=hex:03", "\"DayOfMonth\"=dword:0000000f", "\"MinofDay\"=dword:00000000");
        assertEquals(Arrays.asList("00:00", null, 15), row(run("win.any.NavV2")[0], 1).subList(1, 4));

        // FrequencyInterval 0xb4 (180) is expected back as 3 in column 13, with every other
        // schedule column null.
        version10("\"Enabled\"=dword:00000001", "\"Type\"=hex:04", "\"FrequencyInterval\"=dword:000000b4");
        assertEquals(Arrays.asList(null, null, null, null, 3), schedule(run("win.any.NavV2")));

        version10("\"Enabled\"=dword:00000001", "\"Type\"=hex:05");
        assertEquals(Arrays.asList(null, null, null, 1, null), schedule(run("win.any.NavV2")));

        // With Enabled 0, the same type 5 that set column 12 above leaves every schedule column
        // null.
        version10("\"Enabled\"=dword:00000000", "\"Type\"=hex:05");
        assertEquals(Arrays.asList(null, null, null, null, null), schedule(run("win.any.NavV2")));
    }

    /**
     * Gathers the five schedule columns (1 to 3, 12 and 13) so that each schedule case can be
     * checked with a single list.
     */
    private static List<Object> schedule(Message[] messages) {
        List<Object> row = row(messages[0], 1);
        return Arrays.asList(row.get(1), row.get(2), row.get(3), row.get(12), row.get(13));
    }

    @Test
    public void version5DatesAreWordsLowByteFirst() throws Exception {
        TestMachine.describe(new String[] {
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Norton AntiVirus NT\\Install\\5.0]",
                "\"InstallDir\"=\"/opt/nav\"",
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Norton Antivirus\\Virus Defs\\LastUpdate]",
                "\"SystemTime\"=hex:d3,07,05,00,03,00,0e,00",
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Symantec\\Norton Antivirus\\LastScan]",
                "\"SystemTime\"=hex:d4,07,01,00,04,00,01,00" },
                "file|/opt/nav/Rtvscan.exe|5.01");
        List<Object> row = row(run("win.any.NavV2")[0], 1);

        // Month 4 is May, so the first SystemTime is expected as 14 May 2003 at midnight and the
        // second as 1 January 2004. The parent server in column 11 is null because no version 5
        // key holds one.
        assertEquals(Arrays.asList("5.01", time(2003, 4, 14, 0, 0), time(2004, 0, 1, 0, 0), null),
                Arrays.asList(row.get(0), row.get(4), row.get(5), row.get(11)));
    }

    @Test
    public void nothingInstalledGivesTheHeaderAndAWarning() throws Exception {
        TestMachine.describe(new String[0]);
        // A one-slot array holds the result, because the lambda can only capture effectively final
        // locals and stdout returns the printed text, not the call's value.
        final Message[][] messages = new Message[1][];
        String log = TestMachine.stdout(() -> messages[0] = run("win.any.NavV2"));

        assertTrue(log, log.contains("HCVWA0102W Neither Norton AntiVirus nor Symantec AntiVirus software is installed"));
        // Only one entry, the one at index 0, with no data row after it.
        assertEquals(1, messages[0][0].getDataVector().size());
    }
}
