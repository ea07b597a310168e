/*
 * Runs QQ sign-in through the Tencent SDK, then either logs the user into the app's backend or
 * links the QQ account to the current user. init must run first, because login and binding
 * dereference the Tencent instance with !!. Both entry points set the shared isLogin flag, keep
 * the activity only weakly, and pass this object as the authorization listener. onComplete stores
 * the openid and token on the Tencent instance and requests the profile. The profile callback then
 * reads isLogin to choose otherlogin or bindingUser, and cancel or error callbacks show a toast
 * only while the activity is still alive.
 */
package net.calneto.wkapp.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.tencent.connect.UserInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import java.lang.ref.WeakReference

import net.calneto.wkapp.bean.UserBean
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.deviceNo
import net.calneto.wkapp.common.loginFail
import net.calneto.wkapp.common.loginSuccess
import net.calneto.wkapp.common.phoneType
import net.calneto.wkapp.http.Http
import net.calneto.wkapp.webview.NoBarWebFragment

import org.json.JSONObject

import com.alibaba.fastjson.JSON

import top.valravia.library.AppManager
import top.valravia.library.BaseApplication
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.SPUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.utils.TUtil

/**
 * A single shared instance, reached through getInstance, that also serves as its own listener for
 * the authorization step.
 */
class QQUtil private constructor() : IUiListener {

    private var mTencent: Tencent? = null
    private var mActivity: WeakReference<Activity>? = null
    private var userInfo: UserInfo? = null
    /**
     * Set by the latest login or binding call and read only when the profile arrives, so a second
     * call made before then changes which backend request the first flow ends in.
     */
    private var isLogin: Boolean = false

    companion object {
        /**
         * Created on first read under the companion's lock, so getInstance never gets null here.
         */
        private var util: QQUtil? = null
            @Synchronized get() {
                if (field == null) {
                    field = QQUtil()
                }
                return field
            }

        fun getInstance(): QQUtil {
            return util!!
        }
    }

    /**
     * Must be called before login or binding, since both use mTencent!! and throw if this never
     * ran.
     */
    fun init(context: Context, appid: String) {
        mTencent = Tencent.createInstance(appid, context)
    }

    fun login(activity: Activity) {
        isLogin = true
        mActivity = WeakReference(activity)
        // When a session is already valid, no authorization screen opens and no callback follows,
        // so neither backend request runs.
        if (!mTencent!!.isSessionValid) {
            mTencent!!.login(mActivity!!.get(), "all", this)
        }
    }

    /**
     * Same path as login, but with the flag cleared so the profile result goes to bindingUser.
     */
    fun binding(activity: Activity) {
        isLogin = false
        mActivity = WeakReference(activity)
        if (!mTencent!!.isSessionValid) {
            mTencent!!.login(mActivity!!.get(), "all", this)
        }
    }

    /**
     * Only ret 0 proceeds; a missing key or a result that is not a JSONObject ends in the catch,
     * which only prints the stack trace.
     */
    override fun onComplete(o: Any?) {
        if (o == null) {
            return
        }
        try {
            val json = o as JSONObject
            val ret = json.getInt("ret")
            if (ret == 0) {
                val openID = json.getString("openid")
                val accessToken = json.getString("access_token")
                val expires = json.getString("expires_in")
                // The openid and token are set before getUserInfo, because UserInfo is built from
                // this instance's qqToken.
                mTencent?.setOpenId(openID)
                mTencent?.setAccessToken(accessToken, expires)
                getUserInfo(openID)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCancel() {
        if (mActivity?.get() != null) {
            TUtil.error(mActivity!!.get()!!, "取消登录", 2)
        }
    }

    override fun onError(p0: UiError) {
        if (mActivity?.get() != null) {
            p0.errorMessage?.let {
                TUtil.error(mActivity!!.get()!!, it, 2)
            }
        }
    }

    private fun getUserInfo(openID: String) {
        userInfo = UserInfo(mActivity?.get(), mTencent?.qqToken)
        userInfo?.getUserInfo(object : IUiListener {
            override fun onComplete(o: Any?) {
                if (o == null) {
                    return
                }
                try {
                    val jo = o as JSONObject
                    LUtil.e(jo.toString())
                    // isLogin is read now, not when the flow started.
                    if (isLogin) {
                        otherlogin(jo, openID)
                    } else {
                        bindingUser(jo, openID)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onCancel() {
                if (mActivity?.get() != null) {
                    TUtil.error(mActivity!!.get()!!, "取消登录", 2)
                }
            }

            override fun onError(p0: UiError?) {
                if (mActivity?.get() != null && p0 != null) {
                    p0.errorMessage?.let {
                        TUtil.error(mActivity!!.get()!!, it, 2)
                    }
                }
            }
        })
    }

    private fun otherlogin(jo: JSONObject, openID: String) {
        val params = HashMap<String, String>()
        // Any gender value other than this literal, including a missing field, which optString
        // returns as empty, selects the second code.
        if (jo.optString("gender") == "男") {
            params["sexNo"] = "10010001"
        } else {
            params["sexNo"] = "10010002"
        }
        params["nickName"] = jo.optString("nickName")
        // Prefers figureurl_2 and falls back to figureurl_qq_2 only when the first is empty.
        var userHead = jo.optString("figureurl_2")
        if (StringUtil.isEmpty(userHead)) {
            userHead = jo.optString("figureurl_qq_2")
        }
        params["userHead"] = userHead
        params["otherAppId"] = openID
        params["otherAppName"] = "QQ"
        params["phoneType"] = phoneType
        params["deviceNo"] = deviceNo
        // The response data is re-serialized and parsed into UserBean; on success it is saved
        // against the top activity, USER is reloaded and loginSuccess runs before the server
        // message is shown.
        Http.post<com.alibaba.fastjson.JSONObject>("v2/user/otherlogin", true, params) {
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
                    // loginFail runs before the exception is thrown.
                    loginFail()
                    throw IllegalStateException("数据返回失败，请重试")
                }
            }
        }
    }

    private fun bindingUser(jo: JSONObject, openID: String) {
        val params = HashMap<String, String>()
        // Sends a fixed app type with the openid and the current USER.userNo, then shows the
        // server message and broadcasts RELOAD so listening web fragments refresh.
        params["otherAppType"] = "10320002"
        params["otherAppId"] = openID
        params["userNo"] = USER.userNo
        Http.post<Any>("v2/usersetting/bindotherlogin", true, params) {
            it.message?.let { msg ->
                mActivity?.get()?.let { activity -> TUtil.success(activity, msg, 2) }
            }
            LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(Intent(NoBarWebFragment.RELOAD))
        }
    }
}
