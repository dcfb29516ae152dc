/*
 * Tests the Lotus Notes database collector on single-user and multi-user installs. The helpers
 * write the Notes registry keys, the user accounts, the notes.ini files and fake database files,
 * and each test reads back one row per database. In a multi-user install, carol's settings come
 * only from a hive file in her profile, and the test checks that the collector unloads that hive
 * afterwards. The errors checked are a missing nNotes.dll and a missing hive file; a machine with
 * no Notes keys gives no data rows.
 */
package win.any.lotusnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static win.utils.TestMachine.errorKey;
import static win.utils.TestMachine.row;
import static win.utils.TestMachine.run;
import static win.utils.TestMachine.write;

import com.ibm.jac.Message;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import win.utils.NoSuchKeyException;
import win.utils.RegistryKey;
import win.utils.TestMachine;

public class DatabaseEncryptionV1Test {

    private static final String BOB = "S-1-5-21-10-20-30-1001";
    private static final String CAROL = "S-1-5-21-10-20-30-1002";

    /** Both the plain and the redirected Notes key, so the test holds on x86 and Arm alike. */
    private static String[] registry(String f, String notesValue, String... more) {
        // Eight fixed lines give both Notes keys and bob's Installer key; extra lines are copied
        // in after them.
        String[] lines = new String[8 + more.length];
        System.arraycopy(new String[] {
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Lotus\\Notes]", "\"Path\"=\"" + f + "/notes\"", notesValue,
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Lotus\\Notes]", "\"Path\"=\"" + f + "/notes\"", notesValue,
                "[HKEY_USERS\\" + BOB + "\\Software\\Lotus\\Notes\\Installer]", "\"ApplicationUsers\"=\"bob\"" }, 0, lines, 0, 8);
        System.arraycopy(more, 0, lines, 8, more.length);
        return lines;
    }

    private static String database(String path, String title, int encryption) throws Exception {
        // A fake database is written as Name=value lines; its replica id is "RID" followed by the
        // title.
        write(path, "Title=" + title, "ReplicaID=RID" + title, "Encryption=" + encryption, "DBCutoffInterval=90");
        return title;
    }

    /** A single-user install that bob, logged on, made; its notes.ini names the mail file. */
    private static String singleUser(String mailFile) throws Exception {
        // Expected folder columns are built from this same canonical path, so the paths in the
        // rows must match it exactly.
        String f = TestMachine.FOLDER.getCanonicalPath();
        TestMachine.describe(registry(f, "\"DataPath\"=\"" + f + "/data\"",
                "[HKEY_USERS\\" + BOB + "\\Software\\Lotus\\Notes\\8.5]", "\"NotesIniPath\"=\"" + f + "/notes/notes.ini\""),
                "account|bob|" + BOB + "|logged-on");
        write("notes/notes.ini", "[Notes]", "Directory=" + f + "/data", "MailFile=" + mailFile);
        // The collector only needs the file to exist; errorPaths deletes it to get HCVC0004E.
        write("notes/nNotes.dll", "stand-in");
        database("data/names.nsf", "Names", 0);
        return f;
    }

    @Test
    public void listsTheDatabasesOfASingleUserInstall() throws Exception {
        String f = singleUser("mail/bob.nsf");
        database("data/mail/bob.nsf", "Mail", 1);
        Message[] messages = run("win.any.lotusnotes.DatabaseEncryptionV1");

        assertEquals(3, messages[0].getDataVector().size());
        // names.nsf comes first; the mail file's row differs in columns 2 and 3 (both 1) and in
        // its folder.
        assertEquals(Arrays.asList("names.nsf", f + "/data", 0, 0, "EVERYONE", 1, "RIDNames", "Names", 90, 0, 0, "bob"), row(messages[0], 1));
        assertEquals(Arrays.asList("bob.nsf", f + "/data/mail", 1, 1, "EVERYONE", 1, "RIDMail", "Mail", 90, 0, 0, "bob"), row(messages[0], 2));
    }

    @Test
    public void aMailFileInAFolderAlsoMatchesInTheDataFolder() throws Exception {
        // The mail file is named under mail\ but lies directly in the data folder; it is still
        // found and listed before names.nsf.
        singleUser("mail\\bob.nsf");
        database("data/bob.nsf", "Mail", 1);
        Message[] messages = run("win.any.lotusnotes.DatabaseEncryptionV1");

        assertEquals(Arrays.asList("bob.nsf", 1), Arrays.asList(row(messages[0], 1).get(0), row(messages[0], 1).get(3)));
        assertEquals(Arrays.asList("names.nsf", 0), Arrays.asList(row(messages[0], 2).get(0), row(messages[0], 2).get(3)));
    }

    /** bob is logged on, carol's hive is loaded from her profile, and both share one folder. */
    private static String multiUser(boolean carolHasHive) throws Exception {
        String f = TestMachine.FOLDER.getCanonicalPath();
        // bob's notes.ini path is in HKEY_USERS; carol's can only come from her profile folder,
        // named through ProfileList with an expand string.
        TestMachine.describe(registry(f, "\"MultiUser\"=dword:00000001",
                "[HKEY_USERS\\" + BOB + "\\Software\\Lotus\\Notes\\8.5]", "\"NotesIniPath\"=\"" + f + "/bob/notes.ini\"",
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList\\" + CAROL + "]",
                "\"ProfileImagePath\"=expand:\"%WINDOWS_MACHINE%/profiles/carol\""),
                "account|bob|" + BOB + "|logged-on", "account|carol|" + CAROL);
        if (carolHasHive) {
            // The hive file holds carol's NotesIniPath, read once her hive is loaded.
            write("profiles/carol/ntuser.dat", "[Software\\Lotus\\Notes\\8.5]", "\"NotesIniPath\"=\"" + f + "/carol/notes.ini\"");
        }
        write("notes/nNotes.dll", "stand-in");
        for (String user : new String[] { "bob", "carol" }) {
            // Every user gets a private data folder plus the same shared folder, so team.nsf is
            // reported once for each user.
            write(user + "/notes.ini", "Directory=" + f + "/" + user + "/data", "SharedDataDirectory=" + f + "/shared");
            database(user + "/data/" + user + ".nsf", user, 0);
        }
        database("shared/team.nsf", "team", 1);
        return f;
    }

    @Test
    public void listsEachUsersOwnAndSharedDatabasesOfAMultiUserInstall() throws Exception {
        multiUser(true);
        Message[] messages = run("win.any.lotusnotes.DatabaseEncryptionV1");

        // Five entries: index 0 and four rows, each user's own database and then team.nsf.
        assertEquals(5, messages[0].getDataVector().size());
        String[][] expected = { { "bob.nsf", "bob", "1", "0" }, { "team.nsf", "bob", "1", "1" },
                { "carol.nsf", "carol", "0", "0" }, { "team.nsf", "carol", "0", "1" } };
        for (int i = 0; i < expected.length; i++) {
            Object[] row = (Object[]) messages[0].getDataVector().get(i + 1);
            assertEquals(Arrays.asList(expected[i]), Arrays.asList(row[0], row[4], "" + row[5], "" + row[9]));
            // Columns 10 and 11 hold 1 and "bob" in every row, carol's included.
            assertEquals(Arrays.asList(1, "bob"), Arrays.asList(row[10], row[11]));
        }
        // After the run no loaded-hives file is left and carol's HKEY_USERS key is gone, so her
        // hive was unloaded; the empty catch is the passing path.
        assertFalse(new File(TestMachine.FOLDER, "loaded-hives").exists());
        try {
            new RegistryKey("HKEY_USERS\\" + CAROL).getNumberSubkeys();
            fail("carol's hive is still loaded");
        } catch (NoSuchKeyException e) {
        }
    }

    @Test
    public void errorPaths() throws Exception {
        TestMachine.describe(new String[0], "account|bob|" + BOB + "|logged-on");
        // bob is logged on, but with no Notes keys the vector holds only its first entry.
        assertEquals(1, run("win.any.lotusnotes.DatabaseEncryptionV1")[0].getDataVector().size());

        singleUser("mail/bob.nsf");
        new File(TestMachine.FOLDER, "notes/nNotes.dll").delete();
        Message[] messages = run("win.any.lotusnotes.DatabaseEncryptionV1");
        assertEquals("HCVC0004E", errorKey(messages));
        assertTrue(row(messages[0], 1).get(1).toString().contains("(nNotes.dll) cannot be found"));

        multiUser(false);
        messages = run("win.any.lotusnotes.DatabaseEncryptionV1");
        // carol's ProfileList entry points at a profile with no ntuser.dat, so loading her hive
        // fails with HCVHC0014E.
        assertEquals("HCVHC0014E", errorKey(messages));
        assertTrue(row(messages[0], 1).get(1).toString().contains("The system cannot find the file specified."));
    }
}
