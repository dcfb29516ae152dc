package win.utils;

/**
 * The registry has no such key.
 */
public class NoSuchKeyException extends RegistryException {

    public NoSuchKeyException(String keyPath) {
        super("HCVWU0000E", "The registry key {0} does not exist.", new Object[] { keyPath });
    }
}
