package net.calneto.wkapp.activity.welcome

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.animation.Interpolator
import android.widget.Scroller

/**
 * A Scroller with a fixed duration, put into a ViewPager in place of its own so page changes
 * animate for that long.
 */
class ViewPagerScroller(context: Context) : Scroller(context, Interpolator { t ->
    // ViewPager's own curve
    val x = t - 1f
    x * x * x * x * x + 1f
}) {

    private var scrollDuration = 250

    fun setScrollDuration(duration: Int) {
        scrollDuration = duration
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
        super.startScroll(startX, startY, dx, dy, scrollDuration)
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, scrollDuration)
    }

    /**
     * Sets this as the pager's private mScroller by reflection.
     */
    fun initViewPagerScroll(viewPager: ViewPager) {
        try {
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(viewPager, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
