/*
 * Receives the WeChat SDK's callbacks for sign-in and sharing. A successful sign-in starts a chain
 * of three GET requests: the code is exchanged for a refresh token, the refresh token for an
 * access token and openid, and those for the user's profile. The profile is then either used to
 * log in through the app's server or bound to the current user, depending on WxUtil's isLogin
 * flag. Each step starts only after the previous request succeeds, and share results simply close
 * the screen.
 */
package net.calneto.wkapp.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.bean.UserBean
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.deviceNo
import net.calneto.wkapp.common.loginFail
import net.calneto.wkapp.common.loginSuccess
import net.calneto.wkapp.common.phoneType
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.extend.intValue
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http
import net.calneto.wkapp.utils.WxUtil
import net.calneto.wkapp.webview.NoBarWebFragment

import top.valravia.library.AppManager
import top.valravia.library.BaseApplication
import top.valravia.library.http.JsonCallBack
import top.valravia.library.manager.HttpManager
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.SPUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.utils.TUtil

import android.support.v4.content.LocalBroadcastManager

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, Config.WX_APPID, true)
        api?.registerApp(Config.WX_APPID)
        // handleIntent hands the SDK data in the intent to onReq or onResp on this handler.
        api?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the newest intent, and the repeated handleIntent
        // call lets a reused instance process the new result.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    /**
     * Requests started from WeChat are ignored.
     */
    override fun onReq(baseReq: BaseReq?) {

    }

    override fun onResp(baseResp: BaseResp?) {
        // Only sign-in and share responses are handled; any other response type leaves the
        // activity open.
        if (baseResp is SendAuth.Resp) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // A successful sign-in carries a one-time code for getAuth to exchange; a failed
                // or cancelled one logs errStr and closes.
                getAuth(baseResp.code)
            } else {
                LUtil.e(baseResp.errStr)
                finish()
            }
        } else if (baseResp is SendMessageToWX.Resp) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                finish()
            } else {
                finish()
            }
        }
    }


    private fun getAuth(code: String?) {
        val url = Config.WX_API + "oauth2/access_token?appid=" +
                Config.WX_APPID +
                "&secret=" +
                Config.WX_SECRET +
                "&code=" +
                code +
                "&grant_type=authorization_code"
        HttpManager.getInstance().get(url, true, object : JsonCallBack<Map<String, *>>() {
            override fun onSuccess(data: Map<String, *>?) {
                val refresh_token = data?.stringValue("refresh_token")
                LUtil.e(refresh_token)
                // Only a non-empty refresh_token moves on to refreshToken; otherwise the chain
                // stops here.
                if (StringUtil.isNotEmpty(refresh_token)) {
                    refreshToken(refresh_token!!)
                }
            }
        })
    }

    fun refreshToken(refreshToken: String) {
        val url = Config.WX_API + "oauth2/refresh_token?appid=" +
                Config.WX_APPID +
                "&grant_type=refresh_token&refresh_token=" +
                refreshToken
        HttpManager.getInstance().get(url, true, object : JsonCallBack<Map<String, *>>() {
            override fun onSuccess(data: Map<String, *>?) {
                val access_token = data?.stringValue("access_token")
                LUtil.e(access_token)
                // A non-empty access_token means data was non-null, so data can be read directly
                // here. The openid from the same reply identifies the user in the profile request.
                if (StringUtil.isNotEmpty(access_token)) {
                    getUserInfo(access_token!!, data.stringValue("openid"))
                }
            }
        })
    }

    private fun getUserInfo(access_token: String, openid: String) {
        val url = Config.WX_API + "userinfo?access_token=" +
                access_token +
                "&openid=" +
                openid
        HttpManager.getInstance().get(url, true, object : JsonCallBack<Map<String, *>>() {
            override fun onSuccess(data: Map<String, *>?) {
                LUtil.e(data?.toString())
                if (data != null) {
                    // When isLogin is true the profile goes to the login endpoint; when it is
                    // false it is bound to the signed-in USER.
                    if (WxUtil.getInstance().isLogin) {
                        otherlogin(data)
                    } else {
                        bindingUser(data)
                    }
                }
            }
        })
    }

    private fun bindingUser(data: Map<String, *>) {
        val map: MutableMap<String, Any?> = mutableMapOf()
        map["otherAppType"] = "10320001"
        // The bind request pairs this openid with USER.userNo.
        map["otherAppId"] = data.stringValue("openid")
        map["userNo"] = USER.userNo
        Http.post<Any>("v2/usersetting/bindotherlogin", true, param = map, callback = {
            for (activity in AppManager.getInstance().list) {
                if (activity.javaClass.name == WXEntryActivity::class.java.name) {
                    activity.finish()
                }
            }
            LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(
                Intent(NoBarWebFragment.RELOAD)
            )
        })
    }

    private fun otherlogin(data: Map<String, *>) {
        val map: MutableMap<String, Any?> = mutableMapOf()
        // A sex value of 1 maps to the first code, and every other value maps to the second.
        if (data.intValue("sex") == 1) {
            map["sexNo"] =  "10010001"
        } else {
            map["sexNo"] =  "10010002"
        }
        map["nickName"] = data.stringValue("nickname")
        map["userHead"] = data.stringValue("headimgurl")
        map["otherAppId"] = data.stringValue("openid")
        map["otherAppName"] = "微信"
        map["phoneType"] = phoneType
        map["deviceNo"] = deviceNo

        Http.post("v2/user/otherlogin", true, param = map) { result: ResultBean<JSONObject?> ->
            val bean: UserBean? = JSON.parseObject(result.data?.toJSONString(), UserBean::class.java)
            // Toasts use the top activity as their context because this activity finishes in the
            // same step.
            val top: Context = AppManager.getInstance().topActivity
            if (bean == null) {
                loginFail()
                TUtil.error(top, "数据返回失败，请重试", 2)
                finish()
            } else {
                // The bean is saved before USER.load() and loginSuccess() run. The server's
                // message, if any, is shown after finish() is called.
                SPUtil.save(bean, top)
                USER.load()
                loginSuccess()
                finish()
                result.message?.let { TUtil.success(top, it, 2) }
            }
        }
    }
}
