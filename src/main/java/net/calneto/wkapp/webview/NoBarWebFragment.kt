/*
 * Hosts a shared web view from WebViewManager inside a pull-to-refresh layout, loads a URL with
 * user session fields appended as query parameters, and exposes a script bridge named "Android".
 * onViewCreated sets up the settings, clients, listeners and two local broadcast receivers.
 * onDestroy undoes that setup and returns the web view to the manager. DefaultWebViewClient
 * records whether each load failed and then shows either the page or an error layout. The error
 * layout retries every five seconds. The login broadcast rebuilds the parameters from the bridge's
 * last "url" value and loads the page again.
 */
package net.calneto.wkapp.webview

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import java.util.Date

import net.calneto.wkapp.R
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.extend.toJsonString
import net.calneto.wkapp.extend.hasValue

import top.valravia.library.base.BaseActivity
import top.valravia.library.base.BaseFragment
import top.valravia.library.manager.WebViewManager
import top.valravia.library.utils.CommonUtil
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.NetUtils
import top.valravia.library.utils.StringUtil

class NoBarWebFragment : BaseFragment() {
    companion object {
        /**
         * Local broadcast actions. RELOAD reloads whatever page is showing. LOGIN reloads the base
         * url with freshly built parameters.
         */
        var RELOAD = "net.calneto.wkapp.webview.NoBarWebFragment.RELOAD"
        var LOGIN = "net.calneto.wkapp.webview.NoBarWebFragment.LOGIN"
    }

    /**
     * Read only once, in onViewCreated, to enable the swipe gesture, so setting it later has no
     * effect.
     */
    var canrefresh = false
    lateinit var webView: WebView
    var showProgressBar: Boolean = false
    /**
     * When true, onViewCreated casts the activity to BaseActivity, so the host must be one.
     */
    var stateBarEnable: Boolean = true
    private var progress: ProgressBar? = null
    /**
     * Holds only the retry callbacks posted by showError, and onDestroy clears them all.
     */
    var handler = Handler(Looper.getMainLooper())
    private var refreshLayout: SwipeRefreshLayout? = null
    private var reloadBtn: View? = null
    private var nodataLayout: View? = null
    /**
     * Base address without session parameters. It must be set before onViewCreated, and the login
     * receiver reuses it.
     */
    var url: String = ""
    var isAddParameter: Boolean = true
    /**
     * Stays null until pushParam runs. Entries a caller puts here win over the USER values,
     * because pushParam fills only keys that hasValue reports as absent.
     */
    var parameter: MutableMap<String, Any>? = null
    private var nativeInterface: NativeInterface? = null
    /**
     * Skips the first onResume, so the page is told about resumes only when the user comes back to
     * it. It also keeps that first call from reading webView before the lateinit is set.
     */
    var isFirst: Boolean = true


    override fun onResume() {
        super.onResume()
        if (!isFirst) {
            try {
                if (StringUtil.isNotEmpty(webView.url)) {
                    nativeInterface?.evaluateJavascript("onResume", webView.url)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        isFirst = false
    }

    /**
     * Splits on "&" and then on "=". Pieces without a non-empty value are dropped, and values that
     * contain "=" are joined again. For example, "a=1&b=x=y&c&d=" gives {a=1, b=x=y}. Trailing "="
     * signs are stripped by dropLastWhile, so "k=ab==" gives "ab". An empty string gives an empty
     * map, and nothing is URL-decoded.
     */
    fun paramToMap(paramStr: String): MutableMap<String, Any> {
        val array = paramStr.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val map: MutableMap<String, Any> = HashMap()
        for (item in array) {
            val segmentArray = item.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (segmentArray.size >= 2) {
                val key = segmentArray[0]
                var value = segmentArray[1]
                for (i in 2 until segmentArray.size) {
                    value += "=" + segmentArray[i]
                }
                map[key] = value
            }
        }
        return map
    }

    @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The web view is shared through the manager, so onDestroy must detach it from this
        // container again.
        webView = WebViewManager.getInstance().webView
        this.view!!.findViewById<FrameLayout>(R.id.container).addView(webView)
        if (stateBarEnable) {
            (activity as BaseActivity).setStatusBarText(false, true)
        }
        refreshLayout = view.findViewById(R.id.refreshLayout)
        reloadBtn = view.findViewById(R.id.reloadBtn)
        nodataLayout = view.findViewById(R.id.nodataLayout)
        progress = view.findViewById(R.id.progress)
        // Both receivers stay registered until onDestroy unregisters them.
        val manger = LocalBroadcastManager.getInstance(context)
        manger.registerReceiver(receiver, IntentFilter(RELOAD))
        manger.registerReceiver(loginReceiver, IntentFilter(LOGIN))
        webView.webViewClient = DefaultWebViewClient()
        webView.webChromeClient = DefaultWebChromeClient()
        val setting = webView.settings
        setting.setRenderPriority(WebSettings.RenderPriority.HIGH)
        setting.blockNetworkImage = false
        setting.setAppCacheEnabled(true)
        setting.javaScriptEnabled = true
        setting.domStorageEnabled = true
        setting.databaseEnabled = true
        setting.loadsImagesAutomatically = true
        // Serves cached copies whenever they exist, even stale ones, and uses the network only on
        // a miss.
        setting.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        setting.setAppCacheEnabled(true)
        // 8 * 1024 * 1024 = 8388608 bytes.
        setting.setAppCacheMaxSize((8 * 1024 * 1024).toLong())
        setting.setAppCachePath(context.cacheDir.absolutePath)
        setting.setDatabasePath(context.getDatabasePath("html").path)
        setting.savePassword = false
        setting.setSupportZoom(true)
        setting.allowFileAccess = false
        progress!!.visibility = View.GONE
        refreshLayout!!.isEnabled = canrefresh
        refreshLayout!!.setOnRefreshListener {
            webView.reload()
        }
        // Returning true means the child can still scroll up, which blocks the refresh gesture. So
        // pulling is allowed only while the child's y offset is zero or negative.
        refreshLayout!!.setOnChildScrollUpCallback { _, child ->
            child?.y!! > 0
        }
        reloadBtn!!.setOnClickListener {
            webView.reload()
            loading()
        }
        // Consumes Back only on key-down and only while the web view has history. Otherwise it
        // returns false, so the activity handles Back.
        webView.setOnKeyListener{ v,  keyCode,  event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    webView.goBack()
                    return@setOnKeyListener true
                }
            }
            false
        }
        webView.setBackgroundColor(
            ContextCompat.getColor(
                context,
                android.R.color.transparent
            )
        )
        // Stays null if the fragment has no activity. The bridge is then never bound, and the
        // onResume and onActivityResult forwarding become no-ops.
        nativeInterface = activity?.let { NativeInterface(it as BaseActivity,this) }
        webView.addJavascriptInterface(nativeInterface, "Android")
        webView.loadUrl(pushParam(url))
    }

    private fun pushParam(u: String): String {
        if (parameter == null) {
            parameter = HashMap()
        }
        // The map is created even when no parameters are added, so the login receiver and later
        // calls can rely on it.
        if (!isAddParameter) {
            return u
        }
        parameter!!["close"] = true
        if (!parameter!!.hasValue("token")) {
            val token = USER.token
            if (StringUtil.isNotEmpty(token)) {
                parameter!!["token"] = token
            }
        }
        if (!parameter!!.hasValue("userNo")) {
            val userNo = USER.userNo
            if (StringUtil.isNotEmpty(userNo)) {
                parameter!!["userNo"] = userNo
            }
        }
        if (!parameter!!.hasValue("nickName")) {
            val nickName = USER.nickName ?: ""
            if (StringUtil.isNotEmpty(nickName)) {
                parameter!!["nickName"] = nickName
            }
        }
        if (!parameter!!.hasValue("userHead")) {
            val userHead = USER.userHead ?: ""
            if (StringUtil.isNotEmpty(userHead)) {
                parameter!!["userHead"] = userHead
            }
        }
        val urls: String = if (u.indexOf("?") > 0) {
            u + CommonUtil.mapToGetString(parameter, "&")
        } else {
            u + CommonUtil.mapToGetString(parameter, "?")
        }

        LUtil.e(urls.toJsonString())
        return urls
    }

    /**
     * Pending retries are removed before the web view is detached, so a delayed reload cannot
     * reach a released view. removeWebView casts the parent, so the web view must still sit in a
     * FrameLayout.
     */
    override fun onDestroy() {
        val manger = LocalBroadcastManager.getInstance(context)
        manger.unregisterReceiver(receiver)
        manger.unregisterReceiver(loginReceiver)
        handler.removeCallbacksAndMessages(null)
        WebViewManager.getInstance().removeWebView(webView.parent as FrameLayout, webView)
        super.onDestroy()
    }


    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            webView.reload()
        }
    }

    /**
     * Takes the part of the bridge's "url" value after "?", or "" if either is missing. That
     * replaces the parameter map, and pushParam then adds the USER fields the query lacks. For
     * example, a query "a=1&token=t" keeps t as the token and adds close, userNo and the other
     * fields from USER.
     */
    private val loginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val query: String = nativeInterface?.getParam()?.stringValue("url")?.substringAfter("?", "") ?: ""
            LUtil.e(query)
            LUtil.e(this@NoBarWebFragment.url)
            parameter?.clear()
            parameter = paramToMap(query)
            val urls = pushParam(this@NoBarWebFragment.url)
            LUtil.e(urls)
            webView.loadUrl(urls)
        }
    }

    /**
     * isSuccess is reset in onPageStarted, cleared by onReceivedError and read in onPageFinished
     * to choose between the page and the error layout.
     */
    private inner class DefaultWebViewClient : WebViewClient() {
        var isSuccess = true
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * A "tel" link starts a call when CALL_PHONE is granted. Any "http" or "https" link loads
         * in this same web view. Both cases return true. Other schemes go to the default handling.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            LUtil.e(url)
            if (url?.startsWith("tel") == true) {
                val uri = Uri.parse(url)
                // without the call permission the dialer opens with the number
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                val intent = Intent(if (granted) Intent.ACTION_CALL else Intent.ACTION_DIAL, uri)
                startActivity(intent)
                return true
            } else if (url?.startsWith("http") == true) {
                webView.loadUrl(url)
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            LUtil.e(errorCode.toString())
            isSuccess = false
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // Cancelling stops the load of any page whose certificate check fails.
            handler?.cancel()
        }


        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LUtil.e(url)
            isSuccess = true
            // Marks the start of this load. onPageFinished logs the elapsed milliseconds.
            date = Date()
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            hide()
            if (isSuccess) {
                showWebView()
            } else {
                showError()
            }
            LUtil.e((Date().time - date.time).toString())
        }
    }

    /**
     * Shared by the client callbacks and overwritten by each new load.
     */
    var date = Date()

    /**
     * Hides the page behind the no-data layout and schedules a check after 5000 ms. If the network
     * is connected, the check reloads. Otherwise it calls showError again, which schedules the
     * next check. This repeats every five seconds until the device is online.
     */
    internal fun showError() {
        nodataLayout!!.visibility = View.VISIBLE
        refreshLayout!!.visibility = View.GONE
        refreshLayout!!.isRefreshing = false
        // one retry at a time, and none after the page is gone (onDestroy)
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ if (NetUtils.isConnected(context)) webView.reload() else showError() }, 5000)
    }

    /**
     * Undoes showError's layout changes. It leaves any pending retry in the handler.
     */
    internal fun showWebView() {
        nodataLayout!!.visibility = View.GONE
        refreshLayout!!.isRefreshing = false
        refreshLayout!!.visibility = View.VISIBLE
    }

    private inner class DefaultWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Progress updates the bar only when enabled. Values below 99 show it, and 99 or more
            // hide it, so 98 is visible and 99 is gone.
            if (showProgressBar) {
                progress!!.progress = newProgress
                if (newProgress >= 99) {
                    progress!!.visibility = View.GONE
                } else {
                    progress!!.visibility = View.VISIBLE
                }
            }
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            // Broadcasts each page title locally under this exact action string, with the extra
            // "title", so listeners must match the same spelling.
            val intent = Intent("net.calneto.wkapp.webview.title_chage")
            intent.putExtra("title", title)
            context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
            // A title containing "404" anywhere, such as "Error 404", switches to the error layout
            // and starts the retry loop.
            if (title.contains("404")) {
                showError()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to the bridge so that activities it started can report back.
        nativeInterface?.onActivityResult(requestCode,resultCode,data)
    }

    /**
     * This layout must provide container, refreshLayout, reloadBtn, nodataLayout and progress.
     * onViewCreated dereferences them with !!.
     */
    override fun getLayoutID(): Int {
        return R.layout.f_no_bar_web
    }
}
