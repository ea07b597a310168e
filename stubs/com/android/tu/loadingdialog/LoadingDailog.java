/*
 * Builder keeps a message (default "加载中...") and two cancel flags, both true unless set; create()
 * applies them to a title-less dialog whose transparent window shows a centred spinner above white
 * text on a rounded, translucent dark panel padded 20dp.
 */
package com.android.tu.loadingdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for com.android.tu.loadingdialog.LoadingDailog (the library is not served): a dialog
 * with a spinner and a message, built in code.
 */
public class LoadingDailog extends Dialog {

    public LoadingDailog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private String message = "加载中...";
        private boolean cancelable = true;
        private boolean cancelOutside = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelOutside(boolean cancelOutside) {
            this.cancelOutside = cancelOutside;
            return this;
        }

        public LoadingDailog create() {
            int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xCC000000);
            background.setCornerRadius(padding / 2f);
            layout.setBackground(background);
            layout.addView(new ProgressBar(context));
            TextView text = new TextView(context);
            text.setText(message);
            text.setTextColor(Color.WHITE);
            text.setPadding(0, padding / 2, 0, 0);
            layout.addView(text);

            LoadingDailog dialog = new LoadingDailog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelOutside);
            return dialog;
        }
    }
}
