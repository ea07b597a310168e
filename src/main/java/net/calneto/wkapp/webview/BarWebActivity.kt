/*
 * Shows a web page inside NoBarWebFragment beneath a visible title bar with a back button. Callers
 * fill the companion fields before starting the activity, and onCreate copies them into a new
 * fragment, so each launch uses the values present at that moment. The title comes from titleStrig
 * or, when that is empty, from a local broadcast that can arrive later. Back presses walk the web
 * view's history before closing the screen.
 */
package net.calneto.wkapp.webview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import net.calneto.wkapp.R
import net.calneto.wkapp.common.DispatchQueue

import top.valravia.library.base.BaseActivity
import top.valravia.library.utils.CommonUtil

class BarWebActivity : BaseActivity() {
    private var titleBar: View? = null
    private var backView: View? = null
    private var titleText: TextView? = null
    var webFragment: NoBarWebFragment? = null
    /**
     * Process-wide launch settings that are not cleared after use, so a later launch reuses them
     * unless they are reassigned; showLogo is the exception, because onCreate resets it.
     */
    companion object {
        var titleStrig: String = ""
        var url: String = ""
        var parameter: MutableMap<String, Any>? = null
        var isAddParameter = true
        var canrefresh: Boolean = false
        var showLogo: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is drawn under a transparent status bar, and fitsSystemWindows pads the
        // content so the title bar is not covered.
        window.decorView.fitsSystemWindows = true
        CommonUtil.changeStatusBarTextColor(this.window, true)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.apply {
                statusBarColor = Color.TRANSPARENT
                navigationBarColor = Color.parseColor("#000000")
            }
        }

        this.setContentView(R.layout.a_content)
        titleBar = findViewById(R.id.titleBar)
        titleBar!!.visibility = View.VISIBLE
        backView = findViewById(R.id.backView)
        titleText = findViewById(R.id.title)

        // After one second the logo is shown or hidden from showLogo, which is then set back to
        // false so the next launch hides it unless a caller sets it again.
        DispatchQueue.main.postDelayed({
            if (showLogo) {
                findViewById<LinearLayout>(R.id.app_logo).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.app_logo).visibility = View.GONE
            }
            showLogo = false
        }, 1000)

        // A title receiver is registered only when no title was given, so the page can supply one
        // by broadcast.
        if (titleStrig.isEmpty()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("net.calneto.wkapp.webview.title_chage"))
        }
        titleText?.text  = titleStrig
        backView!!.setOnClickListener {
            finish()
        }
        webFragment = NoBarWebFragment()
        webFragment?.url = url
        webFragment?.canrefresh = canrefresh
        webFragment?.isAddParameter = isAddParameter
        webFragment?.parameter = parameter
        supportFragmentManager.beginTransaction().add(R.id.content, webFragment!!).commit()
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A broadcast without a title extra passes null, which leaves the bar empty.
            this@BarWebActivity.titleText!!.text = intent.getStringExtra("title")
        }
    }

    /**
     * Back steps through the web view's history first and closes the activity only when there is
     * nothing to go back to or the fragment has no web view yet.
     */
    override fun onBackPressed() {
        val webView = webFragment?.webView
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack()
                return
            }
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (title.length > 0) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        }
    }
}
