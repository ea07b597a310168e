/*
 * Builds a bottom sheet in code. builder creates a white rounded panel with a hidden title row, a
 * separate rounded cancel row below it, and a full-width, bottom-aligned dialog window with a
 * transparent background. Each addSheetItem appends a divider and a row to the panel and numbers
 * it from a running counter, so items appear in the order they are added. The setters, show and
 * dismiss act on the dialog and views that builder made.
 */
package top.valravia.library.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.valravia.library.utils.CommonUtil;

/**
 * iOS-style action sheet at the bottom of the screen: an optional title, the added items and a
 * "取消" button below them. Tapping an item closes the sheet, then calls its listener. Call
 * builder() before anything else.
 */
public class ActionSheetDialog {

    private final Context context;
    private Dialog dialog;
    private TextView titleView;
    private LinearLayout panel;
    /**
     * Index the next added item will get.
     */
    private int itemCount = 0;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        // 8dp is used both as padding around the sheet and as the gap above the cancel row.
        int pad = CommonUtil.dip2px(context, 8);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(rounded());
        titleView = row("", Color.parseColor("#8F8F8F"), 13);
        // GONE takes no space, so a sheet without a title starts directly with its first item's
        // divider.
        titleView.setVisibility(View.GONE);
        panel.addView(titleView);
        root.addView(panel);

        TextView cancel = row("取消", Color.BLACK, 18);
        cancel.setBackground(rounded());
        // Cancel only closes the dialog and reports no index to any listener.
        cancel.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = pad;
        root.addView(cancel, params);

        dialog = new Dialog(context);
        // Window features must be requested before setContentView, so this call stays ahead of it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // Clears the window's own background, so only the two rounded white shapes show, with gaps
        // between them.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        // Full screen width, with a height that fits the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * which is the item's index, 0 for the first one added.
     */
    public ActionSheetDialog addSheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
        // Each click lambda captures its own copy, e.g. the first item added reports 0 and the
        // second reports 1.
        final int which = itemCount++;
        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#DDDDDD"));
        // A 1px divider goes above every item, so the first item is also divided from the title
        // row, even when the title is hidden.
        panel.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        TextView item = row(name, Color.parseColor(color.color), 18);
        item.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(which);
            }
        });
        panel.addView(item);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Shared by the title, the items and cancel: centred text sized in sp, at least 48dp tall.
     */
    private TextView row(String text, int color, int sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(CommonUtil.dip2px(context, 48));
        return view;
    }

    /**
     * Panel and cancel each get their own drawable, with 10dp corners.
     */
    private GradientDrawable rounded() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(CommonUtil.dip2px(context, 10));
        return drawable;
    }

    public enum SheetItemColor {
        /**
         * The colour string is parsed when an item is added in this colour.
         */
        Blue("#037BFF");

        private final String color;

        SheetItemColor(String color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {

        void onClick(int which);
    }
}
