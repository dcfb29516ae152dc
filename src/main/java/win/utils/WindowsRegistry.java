/*
 * Serves registry lookups by wrapping each requested path in a new RegistryKey.
 */
package win.utils;

public class WindowsRegistry implements WindowsRegistryI {
    
    public RegistryKeyI getRegistryKey(String keyPath) {
        return new RegistryKey(keyPath);
    }
        
}
