package top.valravia.library.other;

import java.io.File;

import top.valravia.library.BaseApplication;

/**
 * Working directories under the app's external files directory (internal files when there is no
 * external storage). Each path ends in "/" and exists once this class is loaded.
 */
public class DirConfig {

    private static final String HOME = home();
    public static final String HOME_IMAGE = dir("image");
    public static final String HOME_AUDIO = dir("audio");
    public static final String HOME_DOWNLOAD = dir("download");

    private static String home() {
        File base = BaseApplication.getContext().getExternalFilesDir(null);
        if (base == null) {
            base = BaseApplication.getContext().getFilesDir();
        }
        return base.getAbsolutePath() + "/";
    }

    private static String dir(String name) {
        File file = new File(HOME, name);
        file.mkdirs();
        return file.getAbsolutePath() + "/";
    }
}
