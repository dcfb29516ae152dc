package win.utils.regadapter;

/**
 * The registry key has no such value.
 */
public class ValueNotRetrievedException extends Exception {

    public ValueNotRetrievedException(String message) {
        super(message);
    }
}
