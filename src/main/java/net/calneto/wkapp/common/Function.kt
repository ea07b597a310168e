/*
 * Holds app-wide login helpers built on the shared USER object. Whether the user counts as logged
 * in depends only on a non-empty token. loginSuccess decides where to go next and closes the login
 * screens. It then sets a default city if none is saved and signs in to the EMClient chat service.
 * loginFail clears the user and marks the guide to be shown. The EditText helpers report blank
 * fields.
 */
package net.calneto.wkapp.common

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.widget.EditText

import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient

import net.calneto.wkapp.App
import net.calneto.wkapp.activity.login.LoginActivity
import net.calneto.wkapp.activity.main.MainActivity
import net.calneto.wkapp.webview.NoBarWebFragment

import top.valravia.library.AppManager
import top.valravia.library.BaseApplication
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.StringUtil

/**获取用户的设备信息*/
val deviceNo: String get() {
    return  USER.deviceNo
}

fun loginSuccess(){

    // A web page started this login, so the page is told by a local broadcast and the login
    // screens close without opening MainActivity.
    if (App.isH5Login){
        App.isH5Login = false
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(Intent(NoBarWebFragment.LOGIN))

        for (activity in AppList.loginList){ // 关闭所有登录界面
            activity.finish()
        }

    }else{

        AppManager.getInstance().topActivity.startActivity(Intent(AppManager.getInstance().topActivity, MainActivity::class.java))

        for (activity in AppList.loginList){ // 关闭所有登录界面
            activity.finish()
        }
    }

    // Fills in a default city name and coordinates only when no city is saved yet, then saves
    // them.
    if (StringUtil.isEmpty(USER.cityName)){
        USER.cityName = "成都市"
        USER.lat = "30.700248"
        USER.log = "104.051059"
        USER.save()
    }

    if(isLogin()){
        // The chat login uses userNo as both user name and password, and its result is only
        // logged.
        EMClient.getInstance().login(USER.userNo, USER.userNo, object : EMCallBack {
            override fun onSuccess() {
                LUtil.i("登录成功")
            }

            override fun onProgress(progress: Int, status: String?) {
                LUtil.i(status ?: "")
            }

            override fun onError(code: Int, error: String?) {
                LUtil.i("登录失败${error ?: ""}")

            }
        })
    }
}

/**去登录*/
fun toLogin(){
    AppManager.getInstance().fnishToActivity(LoginActivity::class.java,false)
}

/**登录失败*/
fun loginFail(){
    // Clears the user and sets guide to true, saving both together.
    USER.exit()
    USER.guide = true
    USER.save()
}

/**是否登陆*/
fun isLogin() : Boolean{
    return !StringUtil.isEmpty(USER.token)
}

/**检测传入的所有的EditText是否有空值*/
fun checkEditTextNotEmpty(vararg tvs: EditText):Boolean{
    // With no fields passed this returns true, since checkEditTextEmpty finds nothing blank.
    return !checkEditTextEmpty(*tvs)
}

/**
 * Stops at the first blank field and returns true; an empty argument list returns false.
 */
fun checkEditTextEmpty(vararg tvs: EditText):Boolean{
    for (t in tvs){
        if (StringUtil.isEmpty(t.text.toString())){
            return true
        }
    }
    return false
}

/**获取手机系统类型*/
val phoneType: String get() {
    return "android"
}
