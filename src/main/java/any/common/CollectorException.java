package any.common;

import com.ibm.jac.Collector;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

/**
 * A failure that ends a collection; the collector returns it as an error message.
 */
public class CollectorException extends LocalizedException {

    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    /** A plain text with no message key. */
    public CollectorException(String message) {
        super(null, COMMON_MESSAGE_CATALOG, message, null);
    }

    /** A plain text with no message key; the cause is written after it. */
    public CollectorException(String message, Throwable cause) {
        this(message + cause);
        initCause(cause);
    }

    public CollectorException(String key, String defaultText, Object[] parameters) {
        super(key, COMMON_MESSAGE_CATALOG, defaultText, parameters);
    }

    public CollectorException(String key, String defaultText, Object[] parameters, Throwable cause) {
        this(key, defaultText, parameters);
        initCause(cause);
    }

    public CollectorException(String key, String catalog, String defaultText, Object[] parameters) {
        super(key, catalog, defaultText, parameters);
    }

    public Message[] getErrorMessages(Collector collector) {
        return new Message[] { collector.errorMessage(this) };
    }

    /** The generic HCVHC0000E error message for an exception the collector did not handle. */
    public static Message[] createErrorMessagesFromException(Collector collector, Exception e) {
        return new Message[] { collector.errorMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG,
                "The {0} collector encountered an exception in the {1} method. The following exception was not handled: {2}.",
                new Object[] { collector.getClass().getName(), "executeV2()", e.toString() }) };
    }
}
