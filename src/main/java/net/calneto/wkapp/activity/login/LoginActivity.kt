/*
 * Phone-number login screen: it sends a security code for the entered number and moves on to the
 * code entry screen. The country-code label holds text such as "+86". Tapping it opens
 * ChooseCountryActivity with request code 16, and onActivityResult writes the returned code back
 * into it. The send button is enabled only while the number fits the current code, and a
 * successful send stores the sent values in LoginCodeActivity before opening it. Activity results
 * under other request codes go to the QQ and Sina login handlers.
 */
package net.calneto.wkapp.activity.login

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.tbruyelle.rxpermissions2.Permission
import com.tencent.tauth.Tencent

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.activity.main.MainActivity
import net.calneto.wkapp.common.AppList
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http
import net.calneto.wkapp.utils.QQUtil
import net.calneto.wkapp.utils.SinaUtil
import net.calneto.wkapp.webview.BarWebActivity

import top.valravia.library.AppManager
import top.valravia.library.utils.StringUtil
import top.valravia.library.widget.CountDownButton

class LoginActivity : AppActivity(), TextWatcher {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_login)
        setStatusBarText(false, true)
        AppList.loginList.add(this)
        // The back control and the system back key run the same two steps.
        findViewById<LinearLayout>(R.id.ibBack).setOnClickListener {
            AppManager.getInstance().fnishToActivity(MainActivity::class.java, true)
            finish()
        }
        val mPhone = findViewById<EditText>(R.id.mPhone)
        mPhone.addTextChangedListener(this)
        findViewById<TextView>(R.id.mCode).setOnClickListener {
            jump(ChooseCountryActivity::class.java, 16)
        }
        findViewById<CountDownButton>(R.id.submitBtn).setOnClickListener {
            val params = hashMapOf<String, Any>()
            params["phoneNo"] = findViewById<EditText>(R.id.mPhone).text.toString()
            val tvCode = findViewById<TextView>(R.id.mCode).text
            // The leading "+" is replaced by the "00" dialing prefix
            val code = tvCode.subSequence(1, tvCode.length)
            params["phoneCode"] = "00$code"
            Http.post<Any>("v2/userLogin/sendSecurityCode", true, params) {
                it.message?.let { success(it) }
                // Taken from params, so the next screen gets exactly the number and code that were
                // sent.
                LoginCodeActivity.phoneNo = params.stringValue("phoneNo")
                LoginCodeActivity.phoneCode = params.stringValue("phoneCode")
                jump(LoginCodeActivity::class.java)
            }
        }
        needPermissions(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )
        findViewById<TextView>(R.id.agreement).setOnClickListener {
            BarWebActivity.titleStrig = "平台用户协议"
            BarWebActivity.url = Config.H5_BASE + "v2/agreement/registration.htm"
            jump(BarWebActivity::class.java)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 16 is the request code used when opening ChooseCountryActivity.
        if (requestCode == 16) {
            val code = data?.getStringExtra("data")
            // A cancelled pick or an empty code leaves the current label unchanged.
            if (StringUtil.isNotEmpty(code)) {
                findViewById<TextView>(R.id.mCode).text = "+$code"
            }
        } else {
            // Any other result goes to both QQ and Sina; the Sina call is skipped while its
            // handler is null.
            Tencent.onActivityResultData(requestCode, resultCode, data, QQUtil.getInstance())
            SinaUtil.getInstance().mSsoHandler?.authorizeCallBack(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        AppManager.getInstance().fnishToActivity(MainActivity::class.java, true)
        finish()
    }

    override fun onPermissions(permission: Permission?) {
        super.onPermissions(permission)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Example: with "+86" the button enables at exactly 11 characters; with any other code one
     * character is enough. This runs only when the phone text changes.
     */
    override fun afterTextChanged(s: Editable?) {
        if (findViewById<TextView>(R.id.mCode).text == "+86") {
            findViewById<CountDownButton>(R.id.submitBtn).isEnabled = (s != null && s.length == 11)
        } else {
            findViewById<CountDownButton>(R.id.submitBtn).isEnabled = (s != null && s.isNotEmpty())
        }
    }
}
