/*
 * Builds the dialog's whole view tree in code inside builder(), keeps its parts in fields, and
 * lets the chained setters fill and reveal them before show(). All text views, the input and both
 * buttons start hidden, so a part appears only once its setter is called. The divider between the
 * buttons follows the pair: each button setter copies the other button's visibility onto it.
 * Tapping a button runs the caller's listener, then, for the positive one only, the input
 * callback, and then dismisses.
 */
package top.valravia.library.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.valravia.library.utils.CommonUtil;

/**
 * Centered dialog with a title, a message, an optional input field and up to two buttons
 * (negative on the left). Either button closes the dialog after its listener has run. Call
 * builder() before anything else.
 */
public class AlertDialog {

    private final Context context;
    private Dialog dialog;
    private TextView titleView;
    private TextView msgView;
    private EditText editText;
    private TextView negativeButton;
    private TextView positiveButton;
    private View buttonLine;
    /**
     * Null unless setHint ran; it is read only when the positive button is tapped, so setHint may
     * come before or after setPositiveButton.
     */
    private OnTextCallback textCallback;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        // 15dp in pixels, the inset shared by the title, message, input field and the space above
        // the top divider.
        int pad = CommonUtil.dip2px(context, 15);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(CommonUtil.dip2px(context, 10));
        root.setBackground(background);

        titleView = text(18, Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(pad, pad, pad, 0);
        msgView = text(15, Color.parseColor("#333333"));
        msgView.setPadding(pad, pad, pad, 0);
        editText = new EditText(context);
        editText.setVisibility(View.GONE);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.setMargins(pad, pad, pad, 0);
        root.addView(titleView);
        root.addView(msgView);
        root.addView(editText, editParams);

        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#DDDDDD"));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lineParams.topMargin = pad;
        root.addView(line, lineParams);

        LinearLayout buttons = new LinearLayout(context);
        negativeButton = button();
        buttonLine = new View(context);
        buttonLine.setBackgroundColor(Color.parseColor("#DDDDDD"));
        buttonLine.setVisibility(View.GONE);
        positiveButton = button();
        // Both buttons get weight 1 on zero width, so two visible buttons split the row evenly and
        // a single one fills it, as a GONE child takes no space.
        buttons.addView(negativeButton, new LinearLayout.LayoutParams(0, CommonUtil.dip2px(context, 45), 1));
        buttons.addView(buttonLine, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        buttons.addView(positiveButton, new LinearLayout.LayoutParams(0, CommonUtil.dip2px(context, 45), 1));
        root.addView(buttons);

        dialog = new Dialog(context);
        // Android requires the no-title feature to be requested before setContentView, so these
        // two calls cannot swap order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // The transparent window background lets the rounded white corners of root show instead of
        // the window's default background.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Width is 85 percent of CommonUtil.getWidth, cast down: for 1080 that is 918 pixels; the
        // height follows the content.
        window.setLayout((int) (CommonUtil.getWidth(context) * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public AlertDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        msgView.setText(msg);
        msgView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Shows an input field with this hint; the positive button hands its text to callback.
     */
    public AlertDialog setHint(String hint, OnTextCallback callback) {
        editText.setHint(hint);
        editText.setVisibility(View.VISIBLE);
        textCallback = callback;
        return this;
    }

    public AlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    /**
     * listener may be null.
     */
    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setTextColor(Color.parseColor("#037BFF"));
        positiveButton.setVisibility(View.VISIBLE);
        // On a tap the caller's listener runs first, then textCallback gets the input's text, and
        // only then does the dialog close.
        positiveButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            if (textCallback != null) {
                textCallback.onResult(editText.getText().toString());
            }
            dialog.dismiss();
        });
        // The divider shows only when both buttons do: if the negative one is still GONE it stays
        // GONE, and a later setNegativeButton call turns it on.
        buttonLine.setVisibility(negativeButton.getVisibility());
        return this;
    }

    /**
     * listener may be null.
     */
    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            dialog.dismiss();
        });
        // Mirrors the positive case, so the divider ends up right whichever button is set first.
        buttonLine.setVisibility(positiveButton.getVisibility());
        return this;
    }

    public void show() {
        dialog.show();
    }

    private TextView text(int sp, int color) {
        TextView view = new TextView(context);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        // Starts hidden; setTitle, setMsg, setHint and the button setters are what make each part
        // visible.
        view.setVisibility(View.GONE);
        return view;
    }

    private TextView button() {
        TextView view = text(16, Color.parseColor("#333333"));
        view.setClickable(true);
        return view;
    }

    public interface OnTextCallback {

        void onResult(String text);
    }
}
