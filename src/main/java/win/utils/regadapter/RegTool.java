package win.utils.regadapter;

import any.common.CollectorException;
import any.common.ScriptRuntime;

import java.io.File;
import java.io.IOException;

/**
 * Loads a user's registry hive file under a key of a hive, and unloads it, through reg.
 */
public class RegTool {

    /**
     * Runs reg load hive\key file; with isProfile the path is a profile folder, and its
     * ntuser.dat is loaded.
     */
    public static void load(String collectorName, String hive, String key, String path, boolean isProfile)
            throws CollectorException {
        run(collectorName, new String[] { "reg", "load", hive + "\\" + key,
                isProfile ? new File(path, "ntuser.dat").getPath() : path });
    }

    public static void unLoad(String collectorName, String hive, String key) throws CollectorException {
        run(collectorName, new String[] { "reg", "unload", hive + "\\" + key });
    }

    private static void run(String collectorName, String[] command) throws CollectorException {
        ScriptRuntime reg = new ScriptRuntime(command);
        try {
            reg.run();
        } catch (IOException e) {
            throw new CollectorException("HCVHC0012E", "An error occurred attempting to run the following executable file: {0}.",
                    new Object[] { "reg" }, e);
        }
        if (reg.getExitValue() != 0) {
            throw new CollectorException("HCVHC0014E", "The {0} executable file returned the following error message: {1}.",
                    new Object[] { "reg " + command[1] + " (" + collectorName + ")", reg.getError().trim() });
        }
    }
}
