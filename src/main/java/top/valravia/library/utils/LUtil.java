package top.valravia.library.utils;

import android.util.Log;

/**
 * Logcat shorthands; the one-argument forms log under the tag "LUtil". A null message is logged
 * as "null".
 */
public class LUtil {

    private static final String TAG = "LUtil";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
