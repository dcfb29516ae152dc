package win.utils.regadapter;

/**
 * A WMI query failed.
 */
public class WQLException extends Exception {

    public WQLException(String message) {
        super(message);
    }
}
