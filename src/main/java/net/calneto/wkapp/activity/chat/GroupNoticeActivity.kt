/*
 * Edits a group's notice, seeded from the companion's groupNo and groupNode, which must be set
 * before this screen starts. The right button shows only while the text is non-empty and differs
 * from groupNode. Saving posts groupNo with the edited text under the key "groupNode" to the
 * endpoint the name editor uses, shows any returned message and closes.
 */
package net.calneto.wkapp.activity.chat

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.alibaba.fastjson.JSONObject
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.http.Http
import top.valravia.library.other.SimpleTextWatcher
import java.util.HashMap

class GroupNoticeActivity : AppActivity() {

    /**
     * These are static and shared by all instances. groupNode stays at its old value after a save,
     * since nothing here updates it.
     */
    companion object {
        var groupNo: String = ""
        var groupNode: String = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_group_notice)
        // The text is seeded before the listener is added, so this setText does not reveal the
        // button.
        findViewById<EditText>(R.id.groupNoticeText).setText(SpannableStringBuilder.valueOf(groupNode))
        findViewById<EditText>(R.id.groupNoticeText).addTextChangedListener(object : SimpleTextWatcher() {

            // The save button is only offered for a non-empty, changed notice
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                // A cleared notice hides the button, so the code here cannot submit an empty
                // notice.
                if (s?.isNotEmpty() == true && s.toString() != groupNode) {
                    findViewById<Button>(R.id.rightBtn).visibility = View.VISIBLE
                    findViewById<Button>(R.id.rightBtn).isEnabled = true
                } else {
                    findViewById<Button>(R.id.rightBtn).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.rightBtn).isEnabled = false
                }
            }
        })
        findViewById<ImageView>(R.id.ibBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.rightBtn).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["groupNo"] = groupNo
            hashMap["groupNode"] = findViewById<EditText>(R.id.groupNoticeText).text.toString()
            // The activity closes in the callback even when message is null.
            Http.post("v2/friendGroup/updateGroupData", true, hashMap) { it: ResultBean<JSONObject> ->
                it.message?.let { it1 -> success(it1) }
                finish()
            }
        }
    }
}
