/*
 * Tests the Windows Firewall collector: each test writes the FirewallPolicy key with one value and
 * the firewall service, plus the svchost.exe file where needed. The row holds an installed flag,
 * the service folder, the file date and version, then three flags. One test calls executeV2
 * directly to also check the description text. Others cover the Windows Server 2008 service name,
 * a missing service and unexpected script output.
 */
package win.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static win.utils.TestMachine.row;
import static win.utils.TestMachine.run;

import com.ibm.jac.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Test;

import win.utils.TestMachine;

public class WindowsFWV1Test {

    /**
     * The file lines come first and the service line is appended; its state and start mode feed
     * the last flags.
     */
    private static void firewall(String enable, String state, String mode, String... files) throws Exception {
        List<String> machine = new ArrayList<>(Arrays.asList(files));
        machine.add("service|SharedAccess|Windows Firewall|" + state + "|" + mode + "|/windows/system32/svchost.exe");
        TestMachine.describe(new String[] {
                "[HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\StandardProfile]",
                enable }, machine.toArray(new String[0]));
    }

    private static final String SVCHOST = "file|/windows/system32/svchost.exe|5.1.2600.5512|2008-04-14";

    @Test
    public void reportsTheFirewallAndItsService() throws Exception {
        firewall("\"EnableFirewall\"=dword:00000001", "Running", "Auto", SVCHOST);
        // Created directly rather than through run so its description can be compared with the
        // FirewallV1Messages bundle.
        WindowsFWV1 collector = new WindowsFWV1();
        Message[] messages = collector.executeV2();

        // Folder, date and version come from the svchost.exe file line; the flags are shorts.
        assertEquals(Arrays.asList((short) 1, "/windows/system32", "2008-04-14", "5.1.2600.5512", (short) 1, (short) 1, (short) 1),
                row(messages[0], 1));
        assertEquals(ResourceBundle.getBundle("win.multi.FirewallV1Messages").getString("win_des"), collector.getDescription());
    }

    @Test
    public void aStoppedFirewallIsInactive() throws Exception {
        firewall("\"EnableFirewall\"=dword:00000000", "Stopped", "Manual", SVCHOST);
        // EnableFirewall 0 with a stopped manual service turns all three flags to 0.
        assertEquals(Arrays.asList((short) 0, (short) 0, (short) 0), row(run("win.multi.WindowsFWV1")[0], 1).subList(4, 7));
    }

    @Test
    public void windowsServer2008AsksForItsOwnService() throws Exception {
        TestMachine.describe(new String[0], "service|MpsSvc|Windows Firewall|Running|Auto|/windows/system32/svchost.exe");
        String osName = System.getProperty("os.name");
        // os.name is global to the JVM, so the finally block puts it back for later tests.
        System.setProperty("os.name", "Windows Server 2008");
        try {
            // On this name the collector looks for MpsSvc rather than SharedAccess and reports it
            // as installed and active.
            List<Object> row = row(run("win.multi.WindowsFWV1")[0], 1);
            assertEquals(Arrays.asList((short) 1, (short) 1, (short) 1), Arrays.asList(row.get(0), row.get(5), row.get(6)));
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    public void withoutTheServiceOnlyInstalledIsSet() throws Exception {
        TestMachine.describe(new String[0]);
        List<Object> row = row(run("win.multi.WindowsFWV1")[0], 1);

        assertEquals((short) 0, row.get(0));
        // Without the service, the six columns after the installed flag are all null.
        assertEquals(Collections.nCopies(6, null), row.subList(1, 7));
    }

    @Test
    public void errorValuesAreNullAndAnUnexpectedEnabledValueCountsAsActive() throws Exception {
        // No EnableFirewall value and no svchost.exe file line: the script error is only logged,
        // the folder still comes from the service path, date and version are null and column 4 is
        // 0.
        firewall("\"Other\"=dword:00000001", "Running", "Auto");
        final List<List<Object>> rows = new ArrayList<>();
        String log = TestMachine.stdout(() -> rows.add(row(run("win.multi.WindowsFWV1")[0], 1)));
        assertTrue(log, log.contains("HCVHC0033W The cscript //nologo ./scripts/win.multi.WindowsFWV1/windowsfw.vbs command returned the following error message: "
                + "Unable to open registry key"));
        assertEquals(Arrays.asList((short) 1, "/windows/system32", null, null, (short) 0), rows.get(0).subList(0, 5));

        // EnableFirewall 2 is logged as unexpected output, yet column 4 still comes back as 1.
        firewall("\"EnableFirewall\"=dword:00000002", "Running", "Auto", SVCHOST);
        log = TestMachine.stdout(() -> rows.add(row(run("win.multi.WindowsFWV1")[0], 1)));
        assertTrue(log, log.contains("HCVHC0018E Unexpected output was returned by the cscript //nologo ./scripts/win.multi.WindowsFWV1/windowsfw.vbs command. "
                + "The unexpected data was: enabled=2"));
        assertEquals((short) 1, rows.get(1).get(4));
    }
}
