package win.utils.regadapter;

import java.util.Enumeration;
import java.util.Vector;

import win.utils.NoSuchValueException;
import win.utils.RegistryException;
import win.utils.RegistryKey;
import win.utils.RegistryValue;

/**
 * Reads registry values by hive number and key path: 4 is HKEY_LOCAL_MACHINE, 5 is HKEY_USERS.
 * loadData reads one value, which the getDataAs methods then give.
 */
public class RegistryAdapter {

    private RegistryValue data;

    private static RegistryKey key(int hive, String keyPath) throws KeyNotRetrievedException {
        String path = keyPath.endsWith("\\") ? keyPath.substring(0, keyPath.length() - 1) : keyPath;
        if (hive == 4) {
            return new RegistryKey("HKEY_LOCAL_MACHINE\\" + path);
        }
        if (hive == 5) {
            return new RegistryKey("HKEY_USERS\\" + path);
        }
        throw new KeyNotRetrievedException("Unknown hive " + hive);
    }

    public void loadData(int hive, String keyPath, String valueName) throws KeyNotRetrievedException, ValueNotRetrievedException {
        try {
            data = key(hive, keyPath).getValue(valueName);
        } catch (NoSuchValueException e) {
            throw new ValueNotRetrievedException(e.getMessage());
        } catch (RegistryException e) {
            throw new KeyNotRetrievedException(e.getMessage());
        }
    }

    public String getDataAsString() {
        return data.getStringData();
    }

    /** True for a number other than 0, such as a DWORD 1. */
    public boolean getDataAsBoolean() {
        return Long.decode(data.getStringData().trim()).longValue() != 0;
    }

    /** The text with each %NAME% replaced by that environment variable, when it is set. */
    public String getDataAsExpandedString() {
        String text = data.getStringData();
        StringBuffer expanded = new StringBuffer();
        int start = 0;
        for (int open = text.indexOf('%'); open != -1; open = text.indexOf('%', start)) {
            int close = text.indexOf('%', open + 1);
            String value = close == -1 ? null : System.getenv(text.substring(open + 1, close));
            if (value == null) {
                expanded.append(text.substring(start, open + 1));
                start = open + 1;
            } else {
                expanded.append(text.substring(start, open)).append(value);
                start = close + 1;
            }
        }
        return expanded.append(text.substring(start)).toString();
    }

    /** The names of the key's subkeys, or null when there is no such key. */
    public String[] getRegistrySubKeysIfExist(int hive, String keyPath) {
        try {
            Vector names = new Vector();
            for (Enumeration e = key(hive, keyPath).keyElements(); e.hasMoreElements();) {
                names.addElement(e.nextElement());
            }
            return (String[]) names.toArray(new String[names.size()]);
        } catch (Exception e) {
            return null;
        }
    }

    /** The value as text, or null when the key or the value is not there. */
    public static String getStringDataIfExists(int hive, String keyPath, String valueName) {
        RegistryAdapter adapter = new RegistryAdapter();
        try {
            adapter.loadData(hive, keyPath, valueName);
            return adapter.getDataAsString();
        } catch (Exception e) {
            return null;
        }
    }
}
