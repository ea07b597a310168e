/*
 * Shows a web page in NoBarWebFragment with no title bar. The address comes from a link's url
 * query parameter when the intent carries data, otherwise from the companion fields set before
 * launch. The other companion settings are copied into the fragment either way, and back presses
 * walk the page history first.
 */
package net.calneto.wkapp.webview

import android.os.Bundle

import net.calneto.wkapp.R
import net.calneto.wkapp.config.Config

import top.valravia.library.base.BaseActivity

class NoBarWebActivity : BaseActivity() {
    var webFragment: NoBarWebFragment? = null
    companion object {
        var url: String = ""
        var parameter: MutableMap<String, Any>? = null
        var isAddParameter = true
        var canrefresh: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.a_content)
        setStatusBarText(false, true)
        webFragment = NoBarWebFragment()
        val intent = this.intent
        if (intent.data != null) {
            // A missing url parameter gives null, and null also fails the check below, which
            // closes the screen.
            val value = intent.data.getQueryParameter("url")
            // a link opens only the app's own pages, since they get the bridge and the session
            if (value?.startsWith(Config.H5_BASE) != true) {
                finish()
                return
            }
            webFragment?.url = value
        } else {
            webFragment?.url = url
        }
        webFragment?.isAddParameter = isAddParameter
        webFragment?.canrefresh = canrefresh
        webFragment?.parameter = parameter
        supportFragmentManager.beginTransaction().add(R.id.content, webFragment!!).commit()
    }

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
}
