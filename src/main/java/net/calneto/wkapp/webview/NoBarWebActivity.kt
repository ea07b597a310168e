package net.calneto.wkapp.webview

import android.os.Bundle

import net.calneto.wkapp.R
import net.calneto.wkapp.config.Config

import top.valravia.library.base.BaseActivity

class NoBarWebActivity : BaseActivity() {
    var f: NoBarWebFragment? = null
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
        f = NoBarWebFragment()
        val intent = this.intent
        if (intent.data != null) {
            val value = intent.data.getQueryParameter("url")
            // a link opens only the app's own pages, since they get the bridge and the session
            if (value?.startsWith(Config.H5_BASE) != true) {
                finish()
                return
            }
            f?.url = value
        } else {
            f?.url = url
        }
        f?.isAddParameter = isAddParameter
        f?.canrefresh = canrefresh
        f?.parameter = parameter
        supportFragmentManager.beginTransaction().add(R.id.content, f!!).commit()
    }

    override fun onBackPressed() {
        val webView = f?.webView
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack()
                return
            }
        }
        super.onBackPressed()
    }
}
