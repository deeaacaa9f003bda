// Stand-in for SapoKit's FileUtils: file helpers.
package pt.sapo.mobile.android.sapokit.common;

import java.io.File;

public class FileUtils {

    /** Deletes a file or a directory with everything in it. */
    public static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        return f.delete();
    }
}
