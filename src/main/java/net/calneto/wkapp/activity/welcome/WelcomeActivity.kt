/*
 * Shows three guide images in a ViewPager that advance on their own every three seconds and then
 * hand off to the login screen. A Timer posts next() to the UI thread. Touching the pager or
 * pressing the next button cancels the timer for good, after which only the button moves forward.
 * next() moves one page ahead; from the last page it opens LoginActivity and finishes. The timer
 * is also cancelled in onDestroy, so no tick is scheduled after the activity is gone.
 */
package net.calneto.wkapp.activity.welcome

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.a_welcome.*

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.login.LoginActivity

import top.valravia.library.adapter.FragmentAdapter
import top.valravia.library.base.BaseActivity

class WelcomeActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    private var timer: Timer? = Timer()
    private val list = ArrayList<Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_welcome)
        list.add(WelcomeFragment(R.mipmap.guide1))
        list.add(WelcomeFragment(R.mipmap.guide2))
        list.add(WelcomeFragment(R.mipmap.guide3))
        viewPager.adapter = FragmentAdapter(supportFragmentManager, list)
        viewPager.addOnPageChangeListener(this)
        viewPager.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                timer?.cancel()
                timer = null
                // Returning true consumes every touch, so the pager cannot be swiped; the first
                // touch only stops the automatic advance.
                return true
            }
        })
        nextBtn.setOnClickListener {
            timer?.cancel()
            timer = null
            next()
        }
        timer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    next()
                }
            }
        }, 3000, 3000)
        var scroller = ViewPagerScroller(this)
        scroller.setScrollDuration(1000)
        scroller.initViewPagerScroll(viewPager)
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        timer = null
    }

    fun next() {
        var cur = viewPager.currentItem
        if (cur < list.size - 1) {
            cur++
        } else {
            toLoginActivity()
        }
        // From the last page, cur is unchanged, so this assignment does not move the pager after
        // login has been launched.
        viewPager.currentItem = cur
    }


    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {

    }

    private fun toLoginActivity() {
        jump(LoginActivity::class.java)
        finish()
    }
}
