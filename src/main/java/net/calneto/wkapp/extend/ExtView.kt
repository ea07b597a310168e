/*
 * View extensions for styling backgrounds and reading sizes. The two shadow helpers build a
 * ShadowDrawable and install it as the background. The three background helpers create or reuse a
 * GradientDrawable, so color, stroke and corner radius can be combined through successive calls.
 * The remaining members expose layout size, child views and the parent.
 */
package net.calneto.wkapp.extend

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.view.ViewCompat
import android.view.View
import android.view.ViewGroup

import top.valravia.library.other.ShadowDrawable

fun View.setShadowDefault() {
    val shadowDrawable = ShadowDrawable.Builder()
            .setShapeRadius(5.dp().toInt())
            .setShadowColor(Color.parseColor("#A0222222"))
            .setShadowRadius(5)
            .setOffsetX(1)
            .setOffsetY(1)
            .builder()
    // This switches the whole view to a software layer, so hardware acceleration stays off for it
    // after this call.
    this.setLayerType(View .LAYER_TYPE_SOFTWARE, null)
    ViewCompat.setBackground(this, shadowDrawable)
}

fun View.setShadowDrawable(shapeRadius: Int,shadowColor: Int,shadowRadius: Int,offsetX: Int,offsetY: Int) {
    val shadowDrawable = ShadowDrawable.Builder()
            .setShapeRadius(shapeRadius)
            .setShadowColor(shadowColor)
            .setShadowRadius(shadowRadius)
            .setOffsetX(offsetX)
            .setOffsetY(offsetY)
            .builder()
    this.setLayerType(View .LAYER_TYPE_SOFTWARE, null)
    ViewCompat.setBackground(this, shadowDrawable)
}

/**
 * Reads and writes layoutParams directly, so the view must already have layout params. A set does
 * not by itself request a new layout. Values can be the MATCH_PARENT or WRAP_CONTENT constants
 * rather than pixels.
 */
var View.mWidth : Int
    set(value) {
        this.layoutParams.width = value
    }
    get() {
        return this.layoutParams.width
    }

var View.mHeight : Int
    set(value) {
        this.layoutParams.height = value
    }
    get() {
        return this.layoutParams.height
    }

fun View.setSolidColor(color: Int) {
    var bgDrawable = this.background;
    // Only a GradientDrawable is changed; a view whose background is another drawable type is left
    // as is. Creating one when the background is null lets later setStroke or setCornerRadius
    // calls edit the same drawable.
    if (null == bgDrawable) {
        bgDrawable = GradientDrawable()
        this.background = bgDrawable
    }
    if (bgDrawable is GradientDrawable) {
        bgDrawable.setColor(color)
    }
}

fun View.setStroke(strokeWidth: Int, strokeColor: Int) {
    var bgDrawable = this.background;
    if (null == bgDrawable) {
        bgDrawable = GradientDrawable()
        this.background = bgDrawable
    }
    if (bgDrawable is GradientDrawable) {
        bgDrawable.setStroke(strokeWidth,strokeColor)
    }
}

fun View.setCornerRadius(radius: Float) {
    var bgDrawable = this.background;
    if (null == bgDrawable) {
        bgDrawable = GradientDrawable()
        this.background = bgDrawable
    }
    if (bgDrawable is GradientDrawable) {
        bgDrawable.cornerRadius = radius
    }
}

val ViewGroup.subViews: ArrayList<View> get() {
    val views = ArrayList<View>()
    (0 until childCount).forEach { views.add(this.getChildAt(it)) }
    return views
}

fun View.getParentView(): View {
    // Throws when the parent is null, as on a detached view, or when the parent is not a View.
    return parent as View
}
fun View.getParentGroup(): ViewGroup {
    // Follows the same cast rule as getParentView, but against ViewGroup.
    return parent as ViewGroup
}
