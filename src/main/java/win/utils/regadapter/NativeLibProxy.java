package win.utils.regadapter;

import java.io.File;

/**
 * Tells whether a native library can be found on the system library path.
 */
public class NativeLibProxy {

    public boolean hasSystemDLL(String name) {
        String[] folders = System.getProperty("java.library.path", "").split(File.pathSeparator);
        for (int i = 0; i < folders.length; i++) {
            if (folders[i].length() > 0 && new File(folders[i], name).isFile()) {
                return true;
            }
        }
        return false;
    }
}
