/*
 * Shows modal dialogs built on the custom AlertDialog widget, always attached to the activity that
 * AppManager reports as topmost. Every method follows the same order: create the builder, set
 * title and message through StringUtil.toString, make the dialog non-cancelable, add buttons, then
 * show it. Caller listeners are wrapped, so a null listener leaves its button with no extra
 * action.
 */
package top.valravia.library.utils;

import android.app.Activity;
import android.view.View;

import top.valravia.library.AppManager;
import top.valravia.library.widget.AlertDialog;

public class AlertUtil {

    /**
     * Single-button notice; the optional listener runs when the positive button is clicked.
     */
    public static void alert(String title, String msg, String btnName, View.OnClickListener onClickListener) {
        Activity activity = AppManager.getInstance().getTopActivity();
        // builder() must run before the setters, because the instance it returns is the one
        // configured and shown.
        AlertDialog alertDialog = new AlertDialog(activity).builder();
        alertDialog.setTitle(StringUtil.toString(title));
        alertDialog.setMsg(StringUtil.toString(msg));
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(StringUtil.toString(btnName), v -> {
            if (onClickListener != null) onClickListener.onClick(v);
        });
        alertDialog.show();
    }

    /**
     * Two-button dialog where the caller supplies both labels and both callbacks, and either
     * callback may be null.
     */
    public static void confirm(String title, String msg, String negative, String positive,
                               View.OnClickListener onNegativeClick, View.OnClickListener onPositiveClick) {
        Activity activity = AppManager.getInstance().getTopActivity();
        AlertDialog alertDialog = new AlertDialog(activity).builder();
        alertDialog.setTitle(StringUtil.toString(title));
        alertDialog.setMsg(StringUtil.toString(msg));
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(StringUtil.toString(negative), v -> {
            if (onNegativeClick != null) onNegativeClick.onClick(v);
        });
        alertDialog.setPositiveButton(StringUtil.toString(positive), v -> {
            if (onPositiveClick != null) onPositiveClick.onClick(v);
        });
        alertDialog.show();
    }

    public static void confirm(String title, String msg, String positive, View.OnClickListener onClickListener) {
        Activity activity = AppManager.getInstance().getTopActivity();
        AlertDialog alertDialog = new AlertDialog(activity).builder();
        alertDialog.setTitle(StringUtil.toString(title));
        alertDialog.setMsg(StringUtil.toString(msg));
        alertDialog.setCancelable(false);
        // Fixed negative label with an empty handler, so this button adds no action of its own
        // beyond what AlertDialog does on click.
        alertDialog.setNegativeButton(StringUtil.toString("取消"), v -> {

        });
        alertDialog.setPositiveButton(StringUtil.toString(positive), v -> {
            if (onClickListener != null) onClickListener.onClick(v);
        });
        alertDialog.show();
    }

    /**
     * Same as the overload above, but both button labels are fixed, so only the title, message and
     * positive callback vary.
     */
    public static void confirm(String title, String msg, View.OnClickListener onClickListener) {
        Activity activity = AppManager.getInstance().getTopActivity();
        AlertDialog alertDialog = new AlertDialog(activity).builder();
        alertDialog.setTitle(StringUtil.toString(title));
        alertDialog.setMsg(StringUtil.toString(msg));
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(StringUtil.toString("取消"), v -> {

        });
        alertDialog.setPositiveButton(StringUtil.toString("确定"), v -> {
            if (onClickListener != null) onClickListener.onClick(v);
        });
        alertDialog.show();
    }

}
