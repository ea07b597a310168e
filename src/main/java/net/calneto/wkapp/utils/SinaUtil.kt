/*
 * Runs Weibo authorization through the Sina SDK and fetches the user's profile from
 * Config.WEIBO_API with the returned token. The profile then either signs the user into the
 * backend or binds the Weibo account to the current user. login and binding each rebuild AuthInfo,
 * install the SDK, keep the activity weakly, create a fresh SsoHandler and start authorization
 * with this object as listener. The two differ only in the isLogin flag, which is read when the
 * profile response arrives. Cancel and failure only log.
 */
package net.calneto.wkapp.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.alibaba.fastjson.JSONObject
import com.sina.weibo.sdk.WbSdk
import com.sina.weibo.sdk.auth.AccessTokenKeeper
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.WbConnectErrorMessage
import com.sina.weibo.sdk.auth.sso.SsoHandler

import java.lang.ref.WeakReference

import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.deviceNo
import net.calneto.wkapp.common.phoneType
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.extend.intValue
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.bean.UserBean
import net.calneto.wkapp.common.loginFail
import net.calneto.wkapp.common.loginSuccess
import net.calneto.wkapp.http.Http
import net.calneto.wkapp.webview.NoBarWebFragment

import com.alibaba.fastjson.JSON

import top.valravia.library.AppManager
import top.valravia.library.BaseApplication
import top.valravia.library.http.JsonCallBack
import top.valravia.library.manager.HttpManager
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.SPUtil
import top.valravia.library.utils.TUtil

class SinaUtil private constructor() : WbAuthListener {

    private var mAuthInfo: AuthInfo? = null
    private var mAccessToken: Oauth2AccessToken? = null
    /**
     * Public and replaced on every login or binding call, so it always refers to the most recent
     * authorization.
     */
    var mSsoHandler: SsoHandler? = null
    private var weakReference: WeakReference<Activity>? = null
    private var isLogin: Boolean = false

    /**
     * Flags a sign-in flow, then sets up the SDK and starts authorization.
     */
    fun login(activity: Activity) {
        isLogin = true
        mAuthInfo = AuthInfo(activity, Config.SINA_APPID, Config.SINA_URL, Config.SINA_SCOPE)
        WbSdk.install(activity, mAuthInfo)
        weakReference = WeakReference(activity)
        mSsoHandler = SsoHandler(activity)
        mSsoHandler?.authorize(this)
    }

    fun binding(activity: Activity) {
        isLogin = false
        mAuthInfo = AuthInfo(activity, Config.SINA_APPID, Config.SINA_URL, Config.SINA_SCOPE)
        WbSdk.install(activity, mAuthInfo)
        weakReference = WeakReference(activity)
        mSsoHandler = SsoHandler(activity)
        mSsoHandler?.authorize(this)
    }

    /**
     * Only a non-null, session-valid token continues; it is persisted through AccessTokenKeeper,
     * then token and uid go as query parameters, e.g. WEIBO_API?access_token=T&uid=U.
     */
    override fun onSuccess(token: Oauth2AccessToken?) {
        mAccessToken = token
        if (mAccessToken != null){
            if (mAccessToken!!.isSessionValid){
                AccessTokenKeeper.writeAccessToken(weakReference?.get(), mAccessToken)
                val url = Config.WEIBO_API + "?access_token=" +
                        "${mAccessToken?.token}&uid=${mAccessToken?.uid}"
                HttpManager.getInstance().get(url, true, object :JsonCallBack<JSONObject>(){
                    override fun onSuccess(data: JSONObject?) {
                        LUtil.e(data?.toJSONString())
                        // isLogin is read at response time, so a later login or binding call
                        // changes the target.
                        if (data != null) if (isLogin) otherlogin(data) else bindingUser(data)
                    }
                })
            }
        }
    }

    /**
     * Fields are read through the intValue and stringValue extensions, so the profile's typed
     * values become the request's strings and ints.
     */
    private fun otherlogin(data: Map<String, Any>) {
        val params = HashMap<String, Any?>()
        // Only sex equal to 1 gives the first code; any other value gives the second.
        if (data.intValue("sex") == 1) {
            params["sexNo"] = "10010001"
        } else {
            params["sexNo"] = "10010002"
        }
        params["nickName"] = data.stringValue("screen_name")
        params["userHead"] = data.stringValue("profile_image_url")
        // The Weibo profile id becomes otherAppId, the same key bindingUser sends.
        params["otherAppId"] = data.stringValue("id")
        params["otherAppName"] = "新浪"
        params["phoneType"] = phoneType
        params["deviceNo"] = deviceNo
        // Same handling as the QQ flow: parse into UserBean, save, reload USER and signal success,
        // or signal failure and throw.
        Http.post<JSONObject>("v2/user/otherlogin", true, params) {
            it.data.let { json ->
                val result = JSON.parseObject(json?.toJSONString(), UserBean::class.java)
                if (result != null) {
                    val context: Context = AppManager.getInstance().topActivity
                    SPUtil.save(result, context)
                    USER.load()
                    loginSuccess()
                    it.message?.let { msg ->
                        TUtil.success(context, msg, 2)
                    }
                } else {
                    loginFail()
                    throw IllegalStateException("数据返回失败，请重试")
                }
            }
        }
    }

    private fun bindingUser(data: Map<String, Any>) {
        val params = HashMap<String, String>()
        // Same binding endpoint as the QQ flow, with its own app type value and the profile id.
        params["otherAppType"] = "10320003"
        params["otherAppId"] = data.stringValue("id")
        params["userNo"] = USER.userNo
        Http.post<Any>("v2/usersetting/bindotherlogin", true, params) {
            it.message?.let { msg ->
                weakReference?.get()?.let { activity -> TUtil.success(activity, msg, 2) }
            }
            LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(Intent(NoBarWebFragment.RELOAD))
        }
    }

    /**
     * Cancel and failure only write to the log; unlike the QQ flow, no toast is shown.
     */
    override fun cancel() {
        LUtil.e("cancel")
    }

    override fun onFailure(p0: WbConnectErrorMessage) {
        LUtil.e(p0.errorCode)
    }

    companion object {

        /**
         * Created on first read under the companion's lock, so getInstance's !! always finds a
         * value.
         */
        private var util: SinaUtil? = null
            @Synchronized get() {
                if (field == null) {
                    field = SinaUtil()
                }
                return field
            }

        fun getInstance(): SinaUtil {
            return util!!
        }
    }
}
