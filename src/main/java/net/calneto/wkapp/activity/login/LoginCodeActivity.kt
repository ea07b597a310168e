/*
 * Runs the SMS-code login screen, reading the phone values from the shared companion fields, which
 * must be filled before the screen opens. The countdown button starts as soon as the layout is
 * set. Once all digits are entered, the code goes to the login endpoint, and the returned user is
 * saved and reloaded before loginSuccess runs. Tapping the countdown button asks the server to
 * send a new code, then restarts the countdown.
 */
package net.calneto.wkapp.activity.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.bean.UserBean
import net.calneto.wkapp.common.AppList
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.loginSuccess
import net.calneto.wkapp.http.Http
import top.valravia.library.widget.CountDownButton
import top.valravia.library.widget.VerificationCodeInput

class LoginCodeActivity : AppActivity(), TextWatcher {


    /**
     * Static fields, so every instance and every request sends the same values until something
     * assigns them again.
     */
    companion object {
        var phoneNo = ""
        var phoneCode = ""
    }


    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_login_code)
        // Adds this screen to the shared AppList.loginList.
        AppList.loginList.add(this)

        findViewById<LinearLayout>(R.id.ibBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        findViewById<VerificationCodeInput>(R.id.verificationCodeInput).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

            }
        })
        // Starts the countdown on open, before any resend tap.
        findViewById<CountDownButton>(R.id.submitBtn).start()
        findViewById<VerificationCodeInput>(R.id.verificationCodeInput).setOnCompleteListener(object : VerificationCodeInput.Listener {
            override fun onComplete(content: String?) {
                val param = HashMap<String, String>()
                param["phoneNo"] = phoneNo
                param["phoneCode"] = phoneCode
                // The entered code is the full string that VerificationCodeInput reports when
                // input is complete.
                param["securityCode"] = content!!

                Http.post<JSONObject>(
                    "v2/userLogin/securityCodeLogin", true, param
                ) {

                    it.message?.let { it1 ->
                        success(it1)
                    }
                    // Order matters here: the bean is saved first, so USER.load() picks up the new
                    // user before loginSuccess() runs. If data is null, no bean is parsed and
                    // nothing is saved.
                    JSON.parseObject(it.data?.toJSONString(), UserBean::class.java)?.save()
                    USER.load()
                    loginSuccess()

                }


            }
        })
        findViewById<CountDownButton>(R.id.submitBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val param = HashMap<String, String>()
                param["phoneNo"] = phoneNo
                param["phoneCode"] = phoneCode

                Http.post<Any>(
                    "v2/userLogin/sendSecurityCode", true, param
                ) {
                    it.message?.let { it1 ->
                        success(it1)
                    }
                    // Restarted only inside the response block, so the countdown resumes after the
                    // server answers.
                    findViewById<CountDownButton>(R.id.submitBtn).start()

                }
            }
        })
    }
}
