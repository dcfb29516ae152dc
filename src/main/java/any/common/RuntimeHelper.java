package any.common;

import com.ibm.jac.CollectorV2;

import java.io.File;
import java.io.IOException;

/**
 * What collectors ask of the Java runtime: the architecture it runs on, and starting a
 * collector's helper program from its scripts folder.
 */
public class RuntimeHelper {

    /** True on any 64-bit JVM. */
    public static boolean is64BitArchitecture() {
        return "64".equals(System.getProperty("sun.arch.data.model"))
                || System.getProperty("os.arch").indexOf("64") != -1;
    }

    /** True only on amd64 (x86_64). */
    public static boolean isAMD64Architecture() {
        String arch = System.getProperty("os.arch");
        return "amd64".equals(arch) || "x86_64".equals(arch);
    }

    /** Starts .\scripts\<collector class>\<exe> with the arguments. */
    public static Process exec(String exe, String[] args, CollectorV2 collector) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = "." + File.separator + "scripts" + File.separator + collector.getClass().getName() + File.separator + exe;
        System.arraycopy(args, 0, command, 1, args.length);
        return Runtime.getRuntime().exec(command);
    }
}
