/*
 * Holds one process-wide WeChat OpenSDK IWXAPI and sends payment, authorization and share requests
 * through it. init must run first because it creates and registers the API. Until then api is
 * null, so every request method silently sends nothing. pay, login, binding and shared each build
 * a request object and pass it to sendReq, and no responses are handled here. login and binding
 * send the same authorization request; they differ only in the isLogin value they set and in the
 * activity that binding keeps.
 */
package net.calneto.wkapp.utils

import android.app.Activity
import android.content.Context

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.lang.ref.WeakReference

import net.calneto.wkapp.config.Config

import top.valravia.library.utils.BitmapUtil
import top.valravia.library.utils.LUtil

class WxUtil private constructor(){

    companion object {

        private var instance: WxUtil? = null

        @Synchronized
        fun getInstance(): WxUtil {
            if (instance == null) {
                instance = WxUtil()
            }
            return instance!!
        }
    }

    /**
     * login sets this to true and binding sets it to false, so it records which of the two sent
     * the latest authorization request.
     */
    var isLogin: Boolean = false
    var api: IWXAPI? = null
    private lateinit var context: Context
    private lateinit var appid: String
    /**
     * Held weakly so that keeping it here does not stop the activity from being garbage collected.
     */
    private var mActivity: WeakReference<Activity>? = null

    fun init(context: Context, appid: String) {
        this.appid = appid
        // Only the application context is stored, so the singleton does not keep an activity
        // alive. The API itself is created with the context that was passed in.
        this.context = context.applicationContext
        this.api = WXAPIFactory.createWXAPI(context, appid, true)
        // Logs the result of registerApp, or the text null if api is null.
        LUtil.d(this.api?.registerApp(appid).toString())
    }

    fun pay(json: Map<String, String>) {
        val req = PayReq()
        // The app id comes from Config.WX_APPID, not from the appid given to init. Any key missing
        // from json leaves its field null.
        req.appId = Config.WX_APPID
        req.partnerId = json["partnerid"]
        req.prepayId = json["prepayid"]
        req.nonceStr = json["noncestr"]
        req.timeStamp = json["timestamp"]
        req.packageValue = json["package"]
        req.sign = json["sign"]
        req.extData = "app data"
        api?.sendReq(req)
    }

    fun login() {
        isLogin = true
        val req = SendAuth.Req()
        req.openId = Config.WX_APPID
        req.scope = "snsapi_userinfo"
        req.state = "net.calneto.wkapp"
        api?.sendReq(req)
    }

    fun binding(activity: Activity) {
        isLogin = false
        mActivity = WeakReference(activity)
        val req = SendAuth.Req()
        req.openId = Config.WX_APPID
        req.scope = "snsapi_userinfo"
        req.state = "net.calneto.wkapp"
        api?.sendReq(req)
    }

    fun shared(type: Int,title: String,desc: String, image: String, url: String) {
        val msg: WXMediaMessage
        // Any url that begins with http, including https, is shared as a web page and image is
        // ignored. Otherwise image is decoded to a bitmap and url is ignored.
        if (url.startsWith("http")) {
            val webpage = WXWebpageObject()
            webpage.webpageUrl = url
            msg = WXMediaMessage(webpage)
        } else {
            val bmp = BitmapUtil.stringToBitmap(image)
            val imgObj = WXImageObject(bmp)
            msg = WXMediaMessage(imgObj)
        }
        msg.title = title
        msg.description = desc
        val req = SendMessageToWX.Req()
        // The transaction tag uses the webpage prefix even when an image is shared.
        req.transaction = buildTransaction("webpage")
        req.message = msg
        // A type of 0 sends to a chat session and 1 to the timeline scene. Any other value, such
        // as 2 or -1, goes to favorites.
        if (type==0) {
            req.scene = SendMessageToWX.Req.WXSceneSession
        }else if (type==1){
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }else {
            req.scene = SendMessageToWX.Req.WXSceneFavorite
        }
        api?.sendReq(req)
    }

    private fun buildTransaction(type: String?): String {
        // Appends the current time in milliseconds to the prefix, so "webpage" gives webpage
        // followed by those digits. A null prefix yields the digits alone.
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

}
