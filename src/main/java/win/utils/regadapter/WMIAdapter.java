/*
 * Gathers user account data by running wmic twice: once for the logged-on user name and once for
 * every account's Disabled, Name and SID. query runs a wmic command, fails with WQLException on a
 * launch error or a non-zero exit, and splits the list-format output into one map per record.
 * getAllUsersData then pairs each account map with the logged-on name to build UserData objects.
 */
package win.utils.regadapter;

import any.common.ScriptRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the user accounts and the logged-on user through wmic.
 */
public class WMIAdapter {

    /** Every user account, with whether it is enabled and whether it is the logged-on user. */
    public static List getAllUsersData() throws WQLException {
        List loggedOn = query(new String[] { "wmic", "computersystem", "get", "UserName", "/format:list" });
        String userName = loggedOn.isEmpty() ? "" : (String) ((Map) loggedOn.get(0)).get("UserName");
        // The domain part up to the last backslash is dropped, so "CORP\bob" becomes "bob". A name
        // without a backslash stays whole, and a missing UserName becomes "".
        userName = userName == null ? "" : userName.substring(userName.lastIndexOf('\\') + 1);
        List users = new ArrayList();
        for (Iterator i = query(new String[] { "wmic", "useraccount", "get", "Disabled,Name,SID", "/format:list" }).iterator(); i.hasNext();) {
            Map account = (Map) i.next();
            String name = (String) account.get("Name");
            // An account counts as enabled unless Disabled is TRUE in any case, so a missing
            // Disabled means enabled. The logged-on match ignores case.
            users.add(new UserData(name, (String) account.get("SID"), !"TRUE".equalsIgnoreCase((String) account.get("Disabled")),
                    name.equalsIgnoreCase(userName)));
        }
        return users;
    }

    /** Runs wmic with /format:list: records of Name=value lines, separated by blank lines. */
    private static List query(String[] command) throws WQLException {
        ScriptRuntime wmic = new ScriptRuntime(command);
        try {
            wmic.run();
        } catch (IOException e) {
            throw new WQLException("wmic could not be run: " + e);
        }
        if (wmic.getExitValue() != 0) {
            throw new WQLException("wmic " + command[1] + " failed: " + wmic.getError().trim());
        }
        List records = new ArrayList();
        Map record = new HashMap();
        // The pattern \r*\n lets any number of carriage returns come before each newline, so none
        // are left at line ends.
        String[] lines = wmic.getOutput().split("\r*\n");
        for (int i = 0; i < lines.length; i++) {
            int equals = lines[i].indexOf('=');
            // equals > 0 requires a non-empty key. The value is trimmed, and a repeated key in one
            // record overwrites the earlier value.
            if (equals > 0) {
                record.put(lines[i].substring(0, equals), lines[i].substring(equals + 1).trim());
            } else if (lines[i].trim().length() == 0 && !record.isEmpty()) {
                records.add(record);
                record = new HashMap();
            }
        }
        // The last record is kept even when the output does not end with a blank line.
        if (!record.isEmpty()) {
            records.add(record);
        }
        return records;
    }

    public static class UserData {

        private final String userName;
        private final String sid;
        private final boolean enabled;
        private final boolean loggedOn;

        UserData(String userName, String sid, boolean enabled, boolean loggedOn) {
            this.userName = userName;
            this.sid = sid;
            this.enabled = enabled;
            this.loggedOn = loggedOn;
        }

        public String getUserName() {
            return userName;
        }

        public String getSID() {
            return sid;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isLoggedOn() {
            return loggedOn;
        }
    }
}
