package top.valravia.library.utils;

import android.app.Activity;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

/**
 * Asks for several permissions at once and answers once for all of them.
 */
public class PermissionUtil {

    public static void requestEach(Activity activity, OnPermissionListener listener, String... permissions) {
        requestEach(activity, "", "", listener, permissions);
    }

    /**
     * When every permission has been answered: onSucceed if all were granted, else onFailed, with
     * never true when a denied one may not be asked for again. On a denial title and msg, when not
     * empty, are shown first as a toast.
     */
    public static void requestEach(Activity activity, String title, String msg, OnPermissionListener listener,
                                   String... permissions) {
        final int[] answered = {0};
        final boolean[] denied = {false, false};
        new RxPermissions(activity)
                .requestEach(permissions)
                .subscribe((Permission permission) -> {
                    answered[0]++;
                    if (!permission.granted) {
                        denied[0] = true;
                        if (!permission.shouldShowRequestPermissionRationale) {
                            denied[1] = true;
                        }
                    }
                    if (answered[0] < permissions.length) {
                        return;
                    }
                    if (!denied[0]) {
                        listener.onSucceed();
                        return;
                    }
                    String text = StringUtil.toString(title) + StringUtil.toString(msg);
                    if (StringUtil.isNotEmpty(text)) {
                        TUtil.info(activity, text, 2);
                    }
                    listener.onFailed(denied[1]);
                });
    }

    public interface OnPermissionListener {

        void onSucceed();

        /**
         * @param never a denied permission was marked "don't ask again"
         */
        void onFailed(boolean never);
    }
}
