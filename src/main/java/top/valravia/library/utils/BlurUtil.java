/*
 * Returns a Gaussian-blurred copy of a bitmap using RenderScript's intrinsic blur; the input
 * bitmap is read but not modified.
 */
package top.valravia.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurUtil {
    public static Bitmap blur(Context context, Bitmap inBitmap, int radius) {
        // A mutable copy with the same config receives the blurred pixels through copyTo.
        Bitmap bitmap = inBitmap.copy(inBitmap.getConfig(), true);
        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, inBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // The intrinsic accepts radii above 0 and up to 25; other values throw.
        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.forEach(output);
        output.copyTo(bitmap);
        // Frees the native RenderScript objects once the pixels have been copied out.
        input.destroy();
        output.destroy();
        scriptIntrinsicBlur.destroy();
        rs.destroy();
        return bitmap;
    }
}
