/*
 * Builds six number boxes in the constructor, each held to one character, and links neighbours
 * through a text watcher and a key listener that both index into boxes. Filling a box moves focus
 * forward; filling the last one calls complete(), which checks all six before reporting.
 */
package top.valravia.library.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import top.valravia.library.other.SimpleTextWatcher;

/**
 * A row of six one-digit boxes. Typing a digit moves on to the next box and delete in an empty box
 * goes back; when the last box is filled the listener gets the whole code.
 */
public class VerificationCodeInput extends LinearLayout {

    private static final int COUNT = 6;
    private final EditText[] boxes = new EditText[COUNT];
    private Listener listener;

    public VerificationCodeInput(Context context) {
        this(context, null);
    }

    public VerificationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < COUNT; i++) {
            // A final copy of i for the watcher and key listener, which run long after the loop
            // has ended.
            final int index = i;
            EditText box = new EditText(context);
            box.setGravity(Gravity.CENTER);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing a box, including the setText("") from the delete handling, lands
                    // here and must not move focus.
                    if (s.length() == 0) {
                        return;
                    }
                    if (index < COUNT - 1) {
                        boxes[index + 1].requestFocus();
                    } else {
                        complete();
                    }
                }
            });
            // Acts only on key down, with this box already empty and not the first: the previous
            // box is cleared and focused, and returning true consumes the key.
            box.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && box.length() == 0 && index > 0) {
                    boxes[index - 1].setText("");
                    boxes[index - 1].requestFocus();
                    return true;
                }
                return false;
            });
            boxes[i] = box;
            addView(box, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnCompleteListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reports only when every box holds a digit.
     */
    private void complete() {
        StringBuilder code = new StringBuilder();
        // Filling the last box does not mean the others are filled, as focus may reach it by a
        // tap; with box two empty the loop returns and nothing is reported.
        for (EditText box : boxes) {
            if (box.length() == 0) {
                return;
            }
            code.append(box.getText());
        }
        if (listener != null) {
            listener.onComplete(code.toString());
        }
    }

    public interface Listener {

        void onComplete(String content);
    }
}
