package win.utils.regadapter;

/**
 * The registry key could not be read.
 */
public class KeyNotRetrievedException extends Exception {

    public KeyNotRetrievedException(String message) {
        super(message);
    }
}
