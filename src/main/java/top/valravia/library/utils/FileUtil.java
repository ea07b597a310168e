package top.valravia.library.utils;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the file at path; a missing file is left alone.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
