package win.utils;

/**
 * Gives callers the keys of the Windows registry.
 */
public interface WindowsRegistryI {

    RegistryKeyI getRegistryKey(String keyPath);
}
