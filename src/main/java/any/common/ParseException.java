package any.common;

/**
 * A parameter value that does not fit its CollectorParameter.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
