/*
 * Reads one registry key by running reg query on its path for every request, with nothing cached,
 * so each lookup reflects the registry at that moment. Value lines are matched by a pattern.
 * Subkeys are the unindented lines after the key's own name. A failing query becomes
 * NoSuchKeyException or RegistryException.
 */
package win.utils;

import any.common.ScriptRuntime;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One registry key, read through reg query each time it is asked; creating it reads nothing.
 */
public class RegistryKey implements RegistryKeyI {

    /**
     * A value line has four spaces, the name, four spaces, the REG_ type, and optionally four
     * spaces and the data. For example "    Path    REG_SZ    C:\x" gives Path, REG_SZ and C:\x,
     * while a value with empty data has no third group.
     */
    private static final Pattern VALUE_LINE = Pattern.compile("^ {4}(.*?) {4}(REG_[A-Z_]+)(?: {4}(.*))?$");

    private final String keyPath;

    public RegistryKey(String keyPath) {
        this.keyPath = keyPath;
    }

    public String getStringValue(String name) throws RegistryException {
        return getValue(name).getStringData();
    }

    /** Value names match without regard to case; "" is the key's default value. */
    public RegistryValue getValue(String name) throws RegistryException {
        String[] lines = query();
        for (int i = 0; i < lines.length; i++) {
            Matcher value = VALUE_LINE.matcher(lines[i]);
            if (value.matches() && (value.group(1).equalsIgnoreCase(name)
                    || name.length() == 0 && value.group(1).equals("(Default)"))) {
                // An absent data group becomes "", so RegistryValue never receives null data.
                return new RegistryValue(value.group(2), value.group(3) == null ? "" : value.group(3));
            }
        }
        throw new NoSuchValueException(keyPath, name);
    }

    /** The names of the subkeys. */
    public Enumeration keyElements() throws RegistryException {
        String[] lines = query();
        Vector names = new Vector();
        String fullName = null;
        for (int i = 0; i < lines.length; i++) {
            // Indented lines are values and blank lines separate sections, so neither is taken as
            // a subkey.
            if (lines[i].length() == 0 || lines[i].startsWith(" ")) {
                continue;
            }
            // The first unindented line is the queried key's own full name, and later ones are
            // subkey paths that start with it plus a backslash, which the substring removes. For
            // example "HKLM\A" followed by "HKLM\A\B" yields "B".
            if (fullName == null) {
                fullName = lines[i];
            } else {
                names.addElement(lines[i].substring(fullName.length() + 1));
            }
        }
        return names.elements();
    }

    public RegistryKey getSubKey(String name) {
        return new RegistryKey(keyPath + "\\" + name);
    }

    public int getNumberSubkeys() throws RegistryException {
        int count = 0;
        for (Enumeration names = keyElements(); names.hasMoreElements(); names.nextElement()) {
            count++;
        }
        return count;
    }

    private String[] query() throws RegistryException {
        ScriptRuntime reg = new ScriptRuntime(new String[] { "reg", "query", keyPath });
        try {
            reg.run();
        } catch (IOException e) {
            throw new RegistryException("HCVWU0002E", "The registry key {0} could not be read: {1}", new Object[] { keyPath, e.toString() });
        }
        if (reg.getExitValue() != 0) {
            // A missing key is told apart by searching reg's error text for "unable to find"; any
            // other non-zero exit becomes a general RegistryException.
            if (reg.getError().indexOf("unable to find") != -1) {
                throw new NoSuchKeyException(keyPath);
            }
            throw new RegistryException("HCVWU0002E", "The registry key {0} could not be read: {1}", new Object[] { keyPath, reg.getError().trim() });
        }
        return reg.getOutput().split("\r?\n");
    }
}
