/*
 * Lets the user type a verification message and send a request to join the group held in the
 * companion's groupNo. As the text changes, afterTextChanged shows and enables the right button
 * only while the field has text. A tap on it posts the group number and the message to the
 * apply-join endpoint. On success it shows an alert whose button closes the screen.
 */
package net.calneto.wkapp.activity.chat

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import kotlinx.android.synthetic.main.a_friend_verification.*

import net.calneto.wkapp.R
import net.calneto.wkapp.http.Http

import top.valravia.library.utils.AlertUtil

class FriendVerificationActivity : AppCompatActivity(), TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // A null Editable falls to the else branch, so only a definitely empty field hides the
        // button; nothing sets the button's state before the first edit.
        if (s != null && s.isEmpty()) {
            rightBtn.visibility = View.INVISIBLE
            rightBtn.isEnabled = false
        } else {
            rightBtn.visibility = View.VISIBLE
            rightBtn.isEnabled = true
        }
    }

    companion object {
        var groupNo: String = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_friend_verification)
        ibBack.setOnClickListener {
            finish()
        }
        groupText.addTextChangedListener(this)
        rightBtn.setOnClickListener {
            val hashMap = hashMapOf<String, Any?>()
            hashMap["groupNo"] = groupNo
            // A null text is sent as an empty string rather than left out.
            hashMap["verifyInfo"] = groupText.text?.toString() ?: ""
            Http.post<Any>("v2/friendGroupUser/applyJoin", true, hashMap, {
                AlertUtil.alert("邀请成功", "请耐心等待用户确认", "OK，我知道了！", View.OnClickListener {
                    finish()
                })
            })
        }
    }
}
