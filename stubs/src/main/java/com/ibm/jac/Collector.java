/*
 * Stand-in for the collection host's Collector: what the host asks of every collector, and the
 * services it gives them (tracing to stderr, logged messages to stdout, error messages).
 */
package com.ibm.jac;

import java.util.Vector;

public abstract class Collector {

    public abstract String[] getCompatibleOS();

    public abstract int getReleaseNumber();

    public abstract String getDescription();

    public abstract Vector getParameters();

    public void entry(Object source, String method) {
        trace("ENTRY", source, method);
    }

    public void exit(Object source, String method) {
        trace("EXIT", source, method);
    }

    public void entryExit(Object source, String method) {
        trace("ENTRY/EXIT", source, method);
    }

    public void stackTrace(Throwable throwable, Object source, String method) {
        trace("EXCEPTION", source, method);
        throwable.printStackTrace();
    }

    private void trace(String event, Object source, String method) {
        System.err.println(event + " " + source.getClass().getName() + "." + method);
    }

    public void logMessage(String key, String catalog, String defaultText, Object[] parameters) {
        System.out.println(key + " " + LocalizedException.format(defaultText, parameters));
    }

    public void logMessage(String key, String catalog, String defaultText) {
        logMessage(key, catalog, defaultText, null);
    }

    /** An error message is a table "ERROR" of one row: the key and the formatted text. */
    public Message errorMessage(String key, String catalog, String defaultText, Object[] parameters) {
        Message message = new Message("ERROR");
        message.getDataVector().addElement(new String[] { "KEY", "TEXT" });
        message.getDataVector().addElement(new String[] { key, LocalizedException.format(defaultText, parameters) });
        return message;
    }

    public Message errorMessage(LocalizedException e) {
        return errorMessage(e.getMessageKey(), e.getMessageCatalog(), e.getDefaultMessage(), e.getMessageParameters());
    }
}
