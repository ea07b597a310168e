/*
 * Draws a white rounded rectangle over its own drop shadow, with the geometry fixed at
 * construction through Builder and only the drawing rectangle recomputed when the bounds change.
 * The rectangle is shifted against the shadow offset and shrunk by the blur radius, so that the
 * shifted, blurred shadow ends at the bounds.
 */
package top.valravia.library.other;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A white rounded rectangle with a drop shadow, inset by the shadow radius so the shadow fits in
 * the bounds. Paint shadows draw only in software, so the view needs LAYER_TYPE_SOFTWARE.
 */
public class ShadowDrawable extends Drawable {

    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int shapeRadius;
    private final int shadowRadius;
    private final int offsetX;
    private final int offsetY;
    /**
     * Drawing rectangle; it stays empty until bounds are first set.
     */
    private final RectF rect = new RectF();

    private ShadowDrawable(int shapeRadius, int shadowColor, int shadowRadius, int offsetX, int offsetY) {
        this.shapeRadius = shapeRadius;
        this.shadowRadius = shadowRadius;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // The fill is transparent, so what this paint adds to the canvas comes from its shadow
        // layer.
        shadowPaint.setColor(Color.TRANSPARENT);
        shadowPaint.setShadowLayer(shadowRadius, offsetX, offsetY, shadowColor);
        shapePaint.setColor(Color.WHITE);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Example: bounds 0,0,100,100 with shadowRadius 10, offsetX 4 and offsetY 6 give rect
        // 6,4,86,84. The shadow, moved by the offset, covers 10,10,90,90, and its blur of 10
        // reaches exactly 0..100.
        rect.set(bounds.left + shadowRadius - offsetX, bounds.top + shadowRadius - offsetY,
                bounds.right - shadowRadius - offsetX, bounds.bottom - shadowRadius - offsetY);
    }

    @Override
    public void draw(Canvas canvas) {
        // The shadow is drawn first so that the white shape painted next covers the part of it
        // under the rectangle.
        canvas.drawRoundRect(rect, shapeRadius, shapeRadius, shadowPaint);
        canvas.drawRoundRect(rect, shapeRadius, shapeRadius, shapePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter go to both paints, so the shadow and the shape fade and tint
        // together.
        shadowPaint.setAlpha(alpha);
        shapePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shadowPaint.setColorFilter(colorFilter);
        shapePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the shadow and the rounded corners leave partly covered pixels.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {

        /**
         * Every value is 0 until set, except shadowColor.
         */
        private int shapeRadius;
        private int shadowColor = Color.parseColor("#4d000000");
        private int shadowRadius;
        private int offsetX;
        private int offsetY;

        public Builder setShapeRadius(int shapeRadius) {
            this.shapeRadius = shapeRadius;
            return this;
        }

        public Builder setShadowColor(int shadowColor) {
            this.shadowColor = shadowColor;
            return this;
        }

        public Builder setShadowRadius(int shadowRadius) {
            this.shadowRadius = shadowRadius;
            return this;
        }

        public Builder setOffsetX(int offsetX) {
            this.offsetX = offsetX;
            return this;
        }

        public Builder setOffsetY(int offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        /**
         * Each call creates a new drawable from the current values, so one Builder can produce
         * several.
         */
        public ShadowDrawable builder() {
            return new ShadowDrawable(shapeRadius, shadowColor, shadowRadius, offsetX, offsetY);
        }
    }
}
