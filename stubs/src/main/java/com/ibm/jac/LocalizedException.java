/*
 * Stand-in for the collection host's LocalizedException: an exception that carries a message
 * key, a catalog and a default text with its parameters. The host is not rebuilt here.
 */
package com.ibm.jac;

import java.text.MessageFormat;

public class LocalizedException extends Exception {

    private final String messageKey;
    private final String messageCatalog;
    private final String defaultMessage;
    private final Object[] messageParameters;

    public LocalizedException(String messageKey, String messageCatalog, String defaultMessage,
            Object[] messageParameters) {
        super(format(defaultMessage, messageParameters));
        this.messageKey = messageKey;
        this.messageCatalog = messageCatalog;
        this.defaultMessage = defaultMessage;
        this.messageParameters = messageParameters;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getMessageCatalog() {
        return messageCatalog;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public Object[] getMessageParameters() {
        return messageParameters;
    }

    /** The default text with its {n} placeholders filled; text without parameters stays as is. */
    static String format(String text, Object[] parameters) {
        return parameters == null ? text : MessageFormat.format(text, parameters);
    }
}
