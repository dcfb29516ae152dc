package win.utils;

import com.ibm.jac.Message;

import example.RunCollector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Describes the Windows machine in $WINDOWS_MACHINE for a test, and runs collectors on it. */
public class TestMachine {

    public static final File FOLDER = new File(System.getenv("WINDOWS_MACHINE")).getAbsoluteFile();

    /** Empties the machine folder, then writes registry.reg and machine.txt. */
    public static void describe(String[] registry, String... machine) throws IOException {
        delete(FOLDER);
        write("registry.reg", registry);
        write("machine.txt", machine);
    }

    public static File write(String path, String... lines) throws IOException {
        File file = new File(FOLDER, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Runs the collector as the host does: the class, then NAME=value arguments. */
    public static Message[] run(String... args) throws Exception {
        return RunCollector.run(args);
    }

    /** What the call printed on stdout, where collectors log their messages. */
    public static String stdout(Callable<?> call) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            call.call();
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    /** What stubs/run printed on stdout. */
    public static String runScript(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "./run";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        process.waitFor();
        return out.toString();
    }

    public static List<Object> row(Message message, int index) {
        return Arrays.asList((Object[]) message.getDataVector().get(index));
    }

    /** The key of an error message. */
    public static Object errorKey(Message[] messages) {
        return messages.length == 1 && messages[0].getTable().equals("ERROR") ? row(messages[0], 1).get(0) : null;
    }
}
