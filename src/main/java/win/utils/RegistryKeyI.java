package win.utils;

import java.util.Enumeration;

/**
 * One registry key: its values and its subkeys.
 */
public interface RegistryKeyI {

    String getStringValue(String name) throws RegistryException;

    RegistryValue getValue(String name) throws RegistryException;

    Enumeration keyElements() throws RegistryException;

    RegistryKeyI getSubKey(String name);

    int getNumberSubkeys() throws RegistryException;
}
