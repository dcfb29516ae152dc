/*
 * Runs an external command to completion and keeps its standard output, its error output and its
 * exit value for the getters. Until run is called, the getters give the initial empty strings and
 * -1, and each later run overwrites all three.
 */
package any.common;

import com.ibm.jac.CollectorV2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs one program to its end and keeps its output, its error text and its exit value. A
 * collector's script runs as cscript //nologo .\scripts\<collector class>\<script>.
 */
public class ScriptRuntime {

    private final String[] command;
    private String output = "";
    private String error = "";
    private int exitValue = -1;

    public ScriptRuntime(String script, CollectorV2 collector) {
        this(new String[] { "cscript", "//nologo", "." + File.separator + "scripts" + File.separator
                + collector.getClass().getName() + File.separator + script });
    }

    public ScriptRuntime(String[] command) {
        this.command = command;
    }

    public void run() throws IOException {
        Process process = Runtime.getRuntime().exec(command);
        try {
            // Closing the child's input first lets it see end of input at once instead of waiting
            // for data that never comes.
            process.getOutputStream().close();
            output = readAll(process.getInputStream());
            error = readAll(process.getErrorStream());
            exitValue = process.waitFor();
        } catch (InterruptedException e) {
            throw new IOException("Interrupted while running " + command[0]);
        } finally {
            // The destroy in finally ends the process even when reading or waiting throws.
            process.destroy();
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        // The collected bytes become text in the platform's default charset.
        return bytes.toString();
    }

    public String getCommand() {
        // Only the last element is reported, which for the script constructor is the script path
        // rather than cscript.
        return command[command.length - 1];
    }

    public String getOutput() {
        return output;
    }

    public String getError() {
        return error;
    }

    public int getExitValue() {
        return exitValue;
    }
}
