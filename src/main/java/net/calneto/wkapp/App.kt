/*
 * Sets up the app process once at startup, before any screen opens: the HTTP layer, the WeChat,
 * QQ, push, speech and crash-report SDKs, then the chat client. The saved user is loaded next. An
 * empty city gets a default location. A user who has logged in before is then logged in to the
 * chat service again. The companion object holds mutable values that any part of the process can
 * read and write.
 */
package net.calneto.wkapp

import android.annotation.SuppressLint
import cn.jpush.android.api.JPushInterface
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMOptions
import com.hyphenate.easeui.EaseUI
import com.iflytek.cloud.SpeechUtility
import com.tencent.bugly.crashreport.CrashReport
import net.calneto.wkapp.bean.UserBean
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.isLogin
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.http.AppHttpProxy
import net.calneto.wkapp.http.AppInterceptor
import net.calneto.wkapp.utils.ChatHelper
import net.calneto.wkapp.utils.HMSPushHelper
import net.calneto.wkapp.utils.QQUtil
import net.calneto.wkapp.utils.WxUtil
import top.valravia.library.BaseApplication
import top.valravia.library.manager.HttpManager
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.StringUtil

class App : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        // The proxy and interceptor are registered first, so any request made later in startup
        // already goes through them.
        HttpManager.getInstance().apply {
            http = AppHttpProxy()
            addInterceptor(AppInterceptor())
        }
        WxUtil.getInstance().init(this, Config.WX_APPID)
        QQUtil.getInstance().init(this, Config.QQ_APPID)
        JPushInterface.setDebugMode(true)
        JPushInterface.init(this)
        // 应用程序入口处调用
        speechUtility = SpeechUtility.createUtility(
                applicationContext, "appid=YOUR_IFLYTEK_APPID")
        // The chat client must be set up here, before the login call below, because that call uses
        // the same EMClient instance.
        initEM()

        // The user is loaded before cityName is read. When it is empty, the city, lat and log are
        // written together and saved, so the next start keeps them.
        USER.load()
        if (StringUtil.isEmpty(USER.cityName)) {
            USER.cityName = "成都市"
            USER.lat = "30.700248"
            USER.log = "104.051059"
            USER.save()
        }
        HMSPushHelper.getInstance().initHMSAgent(this)
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APPID", false)

        // Auto-login is turned off in initChatOptions, so this block is what logs the user in
        // again. It uses USER.userNo as both the user name and the password. Each callback only
        // logs, so a failed login does not stop startup.
        if (isLogin()) {
            //先判断用户是否登录成功过，
            //如果登录成功过的话，则进行自动登录操作
            EMClient.getInstance().login(USER.userNo, USER.userNo, object : EMCallBack {
                override fun onSuccess() {
                    LUtil.e("登录成功")
                }

                override fun onProgress(progress: Int, status: String?) {
                    LUtil.e(status ?: "")
                }

                override fun onError(code: Int, error: String?) {
                    LUtil.e("登录失败" + (error ?: ""))
                }
            })
        }
    }

    /**
     * EMClient and EaseUI are both set up from these options in initEM.
     */
    private fun initChatOptions(): EMOptions {
        val options = EMOptions()
        // With this set to false, a login is only attempted where the code calls it, as in
        // onCreate.
        options.isAutoLogin = false
        options.appKey = "YOUR_EASEMOB_APPKEY"
        options.acceptInvitationAlways = false
        //设置未读消息回执
        options.requireAck = true
        //设置接收方默认发送送达回执
        options.requireDeliveryAck = true
        //设置FCM的SenderId
        options.fcmNumber = "YOUR_FCM_SENDER_ID"
        //小米推送的appid和appkey
        options.setMipushConfig("YOUR_MIPUSH_APPID", "YOUR_MIPUSH_APPKEY")
        // 是否自动下载附件类消息的缩略图
        options.isAutoDownloadThumbnail = true
        options.isUseFCM = true
        return options
    }

    /**
     * EMClient is set up before EaseUI, with the same options object. ChatHelper is set up last,
     * after both.
     */
    private fun initEM() {
        val options = initChatOptions()
        EMClient.getInstance().init(this, options)
        EaseUI.getInstance().init(this, options)
        HMSPushHelper.getInstance().initHMSAgent(this)
        EMClient.getInstance().setDebugMode(true)
        ChatHelper.getInstance().init()
    }


    /**
     * These values are shared across the whole process, with no locking. The lint suppression
     * covers keeping speechUtility in a static field.
     */
    @SuppressLint("StaticFieldLeak")
    companion object {
        var userInfo: UserBean? = null
        var isH5Shared = false
        var isH5Login = false
        var speechUtility: SpeechUtility? = null
    }
}
