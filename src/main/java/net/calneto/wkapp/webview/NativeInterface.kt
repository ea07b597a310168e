package net.calneto.wkapp.webview

import android.app.Activity
import android.content.Intent
import android.webkit.JavascriptInterface

import com.alibaba.fastjson.JSON
import com.tencent.tauth.Tencent

import net.calneto.wkapp.App
import net.calneto.wkapp.activity.login.LoginActivity
import net.calneto.wkapp.activity.scanner.SimpleScannerActivity
import net.calneto.wkapp.extend.intValue
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.utils.QQUtil
import net.calneto.wkapp.utils.SinaUtil
import net.calneto.wkapp.utils.WxUtil

import top.valravia.library.base.BaseActivity
import top.valravia.library.utils.LUtil

/**
 * The bridge NoBarWebFragment adds to its page as "Android". Each call takes its arguments as one
 * JSON object and runs on the main thread; getParam() keeps the last of them (NoBarWebFragment
 * reloads its "url" after a login). Answers go back to the page by calling the function it named
 * in "callback".
 */
class NativeInterface(private val activity: BaseActivity, private val fragment: NoBarWebFragment) {

    companion object {
        const val SCAN = 0x51
    }

    private var param: Map<String, Any?>? = null

    fun getParam(): Map<String, Any?>? = param

    /**
     * Calls the page's function name with arg as a string, if the page has it.
     */
    fun evaluateJavascript(name: String, arg: String?) {
        fragment.webView.evaluateJavascript(
                "if (typeof $name === 'function') $name(${JSON.toJSONString(arg ?: "")})", null)
    }

    private fun call(json: String?, job: (Map<String, Any?>) -> Unit) {
        LUtil.d("NativeInterface", json ?: "")
        val map: Map<String, Any?> = JSON.parseObject(json ?: "{}") ?: HashMap()
        param = map
        activity.runOnUiThread { job(map) }
    }

    /**
     * Signs in for the page: type "wx", "qq" or "sina" signs in there, anything else opens the
     * login screen. When it is done, the page reloads with the session (App.isH5Login).
     */
    @JavascriptInterface
    fun login(json: String?) = call(json) {
        App.isH5Login = true
        when (it.stringValue("type")) {
            "wx" -> WxUtil.getInstance().login()
            "qq" -> QQUtil.getInstance().login(activity)
            "sina" -> SinaUtil.getInstance().login(activity)
            else -> activity.jump(LoginActivity::class.java)
        }
    }

    /**
     * Binds the signed-in user to an account of type "wx", "qq" or "sina"; the page reloads then.
     */
    @JavascriptInterface
    fun binding(json: String?) = call(json) {
        when (it.stringValue("type")) {
            "wx" -> WxUtil.getInstance().binding(activity)
            "qq" -> QQUtil.getInstance().binding(activity)
            "sina" -> SinaUtil.getInstance().binding(activity)
        }
    }

    /**
     * Shares to WeChat: scene (0 chat, 1 timeline), title, desc, image (base64, used when url is
     * not a web address) and url.
     */
    @JavascriptInterface
    fun shared(json: String?) = call(json) {
        App.isH5Shared = true
        WxUtil.getInstance().shared(it.intValue("scene"), it.stringValue("title"),
                it.stringValue("desc"), it.stringValue("image"), it.stringValue("url"))
    }

    /**
     * Scans a code and hands its text to the page's callback.
     */
    @JavascriptInterface
    fun scan(json: String?) = call(json) {
        // BaseActivity hands every result on to its fragments, so this one reaches onActivityResult
        activity.startActivityForResult(Intent(activity, SimpleScannerActivity::class.java), SCAN)
    }

    @JavascriptInterface
    fun close() {
        activity.runOnUiThread { activity.finish() }
    }

    /**
     * The scanner's answer, and the QQ and Weibo sign-in answers, which come back to the page's
     * activity.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SCAN) {
            val callback = param?.stringValue("callback") ?: ""
            if (resultCode == Activity.RESULT_OK && callback.isNotEmpty()) {
                evaluateJavascript(callback, data?.getStringExtra("result"))
            }
        } else {
            Tencent.onActivityResultData(requestCode, resultCode, data, QQUtil.getInstance())
            SinaUtil.getInstance().mSsoHandler?.authorizeCallBack(requestCode, resultCode, data)
        }
    }
}
