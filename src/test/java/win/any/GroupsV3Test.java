/*
 * Tests the GroupsV3 collector against a fake machine described through TestMachine, with three
 * accounts, two groups and four memberships. The tests cover the group and membership tables, the
 * GROUPS and EXCLUDE parameters, and the error returned when no local account exists.
 */
package win.any;

import static org.junit.Assert.assertEquals;
import static win.utils.TestMachine.errorKey;
import static win.utils.TestMachine.row;
import static win.utils.TestMachine.run;

import com.ibm.jac.Message;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import win.utils.TestMachine;

public class GroupsV3Test {

    private static final String[] ACCOUNTS = {
            "account|bob|S-1-5-21-10-20-30-1001|logged-on",
            "account|carol|S-1-5-21-10-20-30-1002",
            "account|CORP\\dave|S-1-5-21-70-80-90-1105" };

    @Before
    public void machine() throws Exception {
        // copyOf pads the array with six nulls, which the arraycopy then fills with the group and
        // member lines placed after the accounts.
        String[] machine = Arrays.copyOf(ACCOUNTS, ACCOUNTS.length + 6);
        System.arraycopy(new String[] {
                "group|Administrators|S-1-5-32-544|BUILTIN|local|security|Full access",
                "group|Users|S-1-5-32-545|BUILTIN|local|security|Ordinary users",
                "member|Administrators|bob",
                "member|Administrators|carol",
                "member|Administrators|CORP\\dave",
                "member|Users|carol" }, 0, machine, ACCOUNTS.length, 6);
        TestMachine.describe(new String[0], machine);
    }

    @Test
    public void collectsEveryGroupAndMembership() throws Exception {
        Message[] messages = run("win.any.GroupsV3");

        // Sizes include the header row, so 3 means two groups and 5 means four memberships.
        assertEquals(3, messages[0].getDataVector().size());
        // The expected Administrators row holds the group name, five numeric columns as listed,
        // then the domain, the SID and the description from its machine line.
        assertEquals(Arrays.asList("Administrators", 1, 0, 0, 1, 0, "BUILTIN", "S-1-5-32-544", "Full access"), row(messages[0], 1));
        assertEquals("Users", row(messages[0], 2).get(0));
        assertEquals(5, messages[1].getDataVector().size());
        // Membership rows are expected with the three Administrators members first and Users'
        // carol last, at row 4.
        assertEquals(Arrays.asList("bob", "user", (short) 1, "S-1-5-21-10-20-30-1001", "S-1-5-32-544"), row(messages[1], 1));
        assertEquals(Arrays.asList("CORP\\dave", "user", (short) 0, "S-1-5-21-70-80-90-1105", "S-1-5-32-544"), row(messages[1], 3));
        assertEquals(Arrays.asList("carol", "user", (short) 1, "S-1-5-21-10-20-30-1002", "S-1-5-32-545"), row(messages[1], 4));
    }

    @Test
    public void groupsKeepsOrExcludesTheListedGroups() throws Exception {
        Message[] only = run("win.any.GroupsV3", "GROUPS=Users");
        assertEquals(2, only[0].getDataVector().size());
        assertEquals("Users", row(only[0], 1).get(0));
        assertEquals(2, only[1].getDataVector().size());
        assertEquals("carol", row(only[1], 1).get(0));

        // ParameterParser drops the blank second GROUPS value, so only Users is listed.
        // EXCLUDE=true then keeps every other group: Administrators with its three members, which
        // gives 4 rows with the header.
        Message[] excluded = run("win.any.GroupsV3", "GROUPS=Users", "GROUPS= ", "EXCLUDE=true");
        assertEquals(2, excluded[0].getDataVector().size());
        assertEquals("Administrators", row(excluded[0], 1).get(0));
        assertEquals(4, excluded[1].getDataVector().size());
    }

    @Test
    public void excludeTakesOneBoolean() throws Exception {
        // A non-boolean value and two values for EXCLUDE both fail parameter parsing, and the test
        // expects each to come back under the generic HCVHC0000E key.
        assertEquals("HCVHC0000E", errorKey(run("win.any.GroupsV3", "EXCLUDE=maybe")));
        assertEquals("HCVHC0000E", errorKey(run("win.any.GroupsV3", "EXCLUDE=true", "EXCLUDE=false")));
    }

    @Test
    public void aMachineWithoutLocalAccountsFailsInSidVbs() throws Exception {
        // With only a domain account, the test expects sid.vbs to fail and the collector to return
        // HCVHC0014E, with text naming the script in the second column of row 1.
        TestMachine.describe(new String[0], "account|CORP\\dave|S-1-5-21-70-80-90-1105");
        Message[] messages = run("win.any.GroupsV3");

        assertEquals("HCVHC0014E", errorKey(messages));
        assertEquals(true, ((String) row(messages[0], 1).get(1)).startsWith("The sid.vbs executable file returned"));
    }
}
