/*
 * Registry read failures whose message keys are looked up in the win.utils.RegistryMessages
 * catalog, not the common collector catalog.
 */
package win.utils;

import com.ibm.jac.LocalizedException;

/**
 * A failure to read the registry.
 */
public class RegistryException extends LocalizedException {

    static final String CATALOG = "win.utils.RegistryMessages";

    public RegistryException(String key, String defaultText, Object[] parameters) {
        super(key, CATALOG, defaultText, parameters);
    }
}
