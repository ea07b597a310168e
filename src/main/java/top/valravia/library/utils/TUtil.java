/*
 * Shows a Toasty toast in one of five styles. Each method skips the toast when
 * StringUtil.isNotEmpty rejects the message, and passes the duration straight to Toasty, e.g.
 * Toast.LENGTH_SHORT.
 */
package top.valravia.library.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import es.dmoral.toasty.Toasty;

public class TUtil {

    public static void success(@NonNull Context context, @NonNull String msg, int toastDuration) {
        // @NonNull is not checked at run time; this guard is what stops an empty message from
        // producing a toast.
        if (StringUtil.isNotEmpty(msg)) {
            Toasty.success(context, msg, toastDuration).show();
        }
    }

    public static void info(@NonNull Context context, @NonNull String msg, int toastDuration) {
        if (StringUtil.isNotEmpty(msg)) {
            Toasty.info(context, msg, toastDuration).show();
        }
    }

    public static void normal(@NonNull Context context, @NonNull String msg, int toastDuration) {
        if (StringUtil.isNotEmpty(msg)) {
            Toasty.normal(context, msg, toastDuration).show();
        }
    }

    public static void warning(@NonNull Context context, @NonNull String msg, int toastDuration) {
        if (StringUtil.isNotEmpty(msg)) {
            Toasty.warning(context, msg, toastDuration).show();
        }
    }

    public static void error(@NonNull Context context, @NonNull String msg, int toastDuration) {
        if (StringUtil.isNotEmpty(msg)) {
            Toasty.error(context, msg, toastDuration).show();
        }
    }
}
