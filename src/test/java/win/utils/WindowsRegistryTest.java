/*
 * Checks how WindowsRegistry reads keys, values and subkeys from registry contents handed to
 * TestMachine as lines in the registry-editor export format, and which exceptions come back for a
 * missing key or value.
 */
package win.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

public class WindowsRegistryTest {

    @Test
    public void callersReadValuesAndSubkeysOfAKey() throws Exception {
        TestMachine.describe(new String[] {
                "Windows Registry Editor Version 5.00",
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Zone Labs\\ZoneAlarm]",
                "\"InstallDirectory\"=\"/opt/Zone Labs\"",
                "\"Count\"=dword:0000007d",
                "\"Stamp\"=hex:d3,07,05,00",
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Zone Labs\\ZoneAlarm\\Registration]" });
        RegistryKeyI key = new WindowsRegistry().getRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Zone Labs\\ZoneAlarm");

        assertEquals("/opt/Zone Labs", key.getStringValue("InstallDirectory"));
        // Value names match case-insensitively here, since "count" finds "Count", and a dword
        // value reads back as its hex digits prefixed with "0x".
        assertEquals("0x0000007d", key.getStringValue("count"));
        assertEquals("d3,07,05,00", key.getStringValue("Stamp"));
        // Each comma-separated hex pair becomes one byte, so d3 gives (byte) 0xd3, which is -45.
        assertArrayEquals(new byte[] { (byte) 0xd3, 7, 5, 0 }, key.getValue("Stamp").getByteData());
        // Only the immediate subkey's own name is listed, not its full path.
        assertEquals(Collections.singletonList("Registration"), Collections.list(key.keyElements()));
        assertEquals(1, key.getNumberSubkeys());
        assertEquals(0, key.getSubKey("Registration").getNumberSubkeys());
    }

    @Test
    public void aMissingKeyOrValueThrowsItsOwnException() throws Exception {
        TestMachine.describe(new String[] { "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Zone Labs\\ZoneAlarm]", "\"A\"=\"1\"" });
        try {
            // The test requires only that this call chain throws NoSuchKeyException.
            new WindowsRegistry().getRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Nothing").getStringValue("A");
            fail();
        } catch (NoSuchKeyException e) {
            assertEquals("HCVWU0000E", e.getMessageKey());
        }
        try {
            // "HKLM" and lowercase "zone labs" still reach the key, so only the absent value B
            // fails.
            new WindowsRegistry().getRegistryKey("HKLM\\SOFTWARE\\zone labs\\ZoneAlarm").getStringValue("B");
            fail();
        } catch (NoSuchValueException e) {
            assertEquals("HCVWU0001E", e.getMessageKey());
        }
    }
}
