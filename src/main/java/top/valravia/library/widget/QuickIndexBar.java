/*
 * Splits its height into one equal cell per letter in the list, draws each letter centred in its
 * cell, and maps a touch's y position back onto the same cells. touchIndex remembers the last
 * reported cell, so moves within one letter stay silent, and it is cleared when the touch ends.
 */
package top.valravia.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import top.valravia.library.utils.CommonUtil;

/**
 * Column of index letters, one equal cell each from top to bottom. Touching or sliding over a
 * letter reports it once each time the finger reaches a new one.
 */
public class QuickIndexBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> letters = new ArrayList<>();
    private OnLetterChangeListener onLetterChangeListener;
    private int touchIndex = -1;

    public QuickIndexBar(Context context) {
        this(context, null);
    }

    public QuickIndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#666666"));
        paint.setTextSize(CommonUtil.sp2px(context, 12));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setList(List<String> letters) {
        this.letters = letters;
        invalidate();
    }

    public void setOnLetterChangeListener(OnLetterChangeListener onLetterChangeListener) {
        this.onLetterChangeListener = onLetterChangeListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (letters.isEmpty()) {
            return;
        }
        float cellHeight = (float) getHeight() / letters.size();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int i = 0; i < letters.size(); i++) {
            // The baseline puts the glyph's middle at the cell's middle: ascent is negative, so
            // subtracting the half sum moves it down; for a 20px cell at i = 0 the centre is at
            // 10.
            float y = cellHeight * i + cellHeight / 2 - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(letters.get(i), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (letters.isEmpty()) {
                    break;
                }
                // Same cells as onDraw: y = 95 on a height of 260 with 26 letters gives 9.5, cut
                // down to index 9.
                int index = (int) (event.getY() / getHeight() * letters.size());
                // Skips a repeat of the last letter and any index outside the list, as when the
                // finger slides beyond the bar.
                if (index != touchIndex && index >= 0 && index < letters.size()) {
                    touchIndex = index;
                    if (onLetterChangeListener != null) {
                        onLetterChangeListener.onLetterChange(letters.get(index));
                    }
                }
                break;
            default:
                // Any other action, such as up or cancel, forgets the letter, so the next touch
                // reports even the same one again.
                touchIndex = -1;
                break;
        }
        // Claiming every event keeps the moves of the gesture coming to this view.
        return true;
    }

    public interface OnLetterChangeListener {

        void onLetterChange(String letter);
    }
}
