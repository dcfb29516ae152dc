package win.utils;

/**
 * The registry key has no such value.
 */
public class NoSuchValueException extends RegistryException {

    public NoSuchValueException(String keyPath, String name) {
        super("HCVWU0001E", "The registry key {0} has no value {1}.", new Object[] { keyPath, name });
    }
}
