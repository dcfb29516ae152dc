/*
 * Writes collector log lines tagged with a level and the collector's class name. Every level goes
 * to the same stream, which is chosen on each call from a flag that can be switched at any time.
 */
package any.common;

import com.ibm.jac.Collector;
import com.ibm.jac.Message;

import java.io.PrintStream;

/**
 * A collector's log: each line names the level and the collector. Lines go to stderr, or to
 * stdout once setAppendToStdout(true) is called.
 */
public class Logger {

    private final Collector collector;
    private boolean appendToStdout = false;

    public Logger(Collector collector) {
        this.collector = collector;
    }

    public void setAppendToStdout(boolean appendToStdout) {
        this.appendToStdout = appendToStdout;
    }

    public void info(String text) {
        log("INFO", text);
    }

    public void debug(String text) {
        log("DEBUG", text);
    }

    public void error(String text) {
        log("ERROR", text);
    }

    public void logCollectorEntryInformation() {
        info("Collector " + collector.getClass().getName() + " release " + collector.getReleaseNumber() + " started");
    }

    public void logResultMessages(Message[] messages) {
        for (int i = 0; i < messages.length; i++) {
            // The count subtracts one for the header row that starts each data vector, so a
            // message holding only its header logs 0 rows.
            info("Table " + messages[i].getTable() + ": " + (messages[i].getDataVector().size() - 1) + " rows");
        }
    }

    private void log(String level, String text) {
        // The stream is picked per call, so calling setAppendToStdout affects every later line at
        // once, including lines from the same run.
        PrintStream out = appendToStdout ? System.out : System.err;
        out.println(level + " [" + collector.getClass().getName() + "] " + text);
    }
}
