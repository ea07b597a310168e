/*
 * Shows the details of one user, picked by the companion id, and lets the viewer send a friend
 * request that may cost the amount in cattle_worth. onCreate builds the bottom-sheet dialog and
 * calls loadDatas. loadDatas posts the id and stores the reply map in data, then calls initView,
 * which fills the views, builds one colored entry per label in datas and calls addTagViews to draw
 * them. The dialog's pay button reads data again, so it works on the most recently loaded reply.
 */
package net.calneto.wkapp.activity.main

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.zhy.view.flowlayout.FlowLayout

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.activity.mine.RechargeActivity
import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.extend.booleanValue
import net.calneto.wkapp.extend.intValue
import net.calneto.wkapp.extend.setImageUrl
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http

import top.valravia.library.utils.AlertUtil
import top.valravia.library.utils.StringUtil

class CityPeopleDetailsActivity : AppActivity() {

    companion object {
        /**
         * One static value shared by every instance. loadDatas reads it in onCreate, so it has to
         * be set before the activity is created.
         */
        var id: String = ""
    }

    /**
     * Built once in onCreate. initView copies the coin text into it, and addUser dismisses it
     * after a successful request.
     */
    private var dialog: BottomSheetDialog? = null
    /**
     * Each entry holds colorBg, colorText and labelName. initView refills it and addTagViews reads
     * it.
     */
    private val datas = mutableListOf<Map<String, Any>>()
    /**
     * Replaced on every load. The pay listener and addUser read it with !!, so they depend on a
     * reply having a value for each key they use.
     */
    var data: Map<String, Any>? = hashMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_city_people_details)
        findViewById<LinearLayout>(R.id.ibBack).setOnClickListener { finish() }
        dialog = BottomSheetDialog(this)
        dialog?.setContentView(R.layout.d_city_people_details)
        dialog?.findViewById<View>(R.id.closeBtn)?.setOnClickListener { dialog?.dismiss() }
        dialog?.findViewById<View>(R.id.mDoPay)?.setOnClickListener {
            // A cattle_worth of 0 only asks for confirmation. Any other value checks the enough
            // flag and offers the recharge screen when it is false.
            if (data?.intValue("cattle_worth")!! == 0) {
                AlertUtil.confirm("温馨提示", "是否加为好友", "取消", "确定", null, View.OnClickListener { addUser() })
            } else {
                if (data?.booleanValue("enough")!!) {
                    addUser()
                } else {
                    AlertUtil.confirm("温馨提示", "蟠桃不足，是否充值?", "取消", "确定", null, View.OnClickListener { jump(RechargeActivity::class.java) })
                }
            }

        }
        loadDatas()
    }

    fun addUser() {
        val map = hashMapOf(
                "friendNo" to data!!.stringValue("user_no"),
                "payAmount" to data!!.intValue("cattle_worth")
        )
        // The reply body is never read. Confirming the alert closes the sheet and reloads, so
        // initView can hide the bottom button if the reply now reports a friend.
        Http.post<JSONObject>("v2/choiceUserPay/flatPeachPay", true, map) {
            AlertUtil.alert("温馨提示", "申请成功,请耐心等待", "确定", View.OnClickListener {
                dialog?.dismiss()
                loadDatas()
            })
        }
    }

    fun loadDatas() {
        val map = hashMapOf(
                "cattelUserNo" to id
        )
        Http.post<JSONObject>("v2/uiControl/details", true, map) {
            // The !! throws if the reply's data is not a map.
            data = (it.data as? Map<String, Any>)!!
            initView(data)
        }
    }

    private fun addTagViews() {
        // Clearing first keeps a reload from adding a second set of tags.
        findViewById<FlowLayout>(R.id.flowLayout).removeAllViews()
        datas.forEachIndexed { index, map ->
            val view = LayoutInflater.from(this).inflate(R.layout.item_city_people_details, null)
            view.tag = index
            val mTextView = view.findViewById<TextView>(R.id.content)
            val colorBg = StringUtil.toString(map["colorBg"])
            val colorText = StringUtil.toString(map["colorText"])
            val drawable = GradientDrawable()
            drawable.setColor(Color.parseColor(colorBg))
            drawable.cornerRadius = 10f
            mTextView.setBackgroundDrawable(drawable)
            mTextView.setTextColor(Color.parseColor(colorText))
            mTextView.alpha = 0.6f
            mTextView.text = map.stringValue("labelName")
            findViewById<FlowLayout>(R.id.flowLayout).addView(view)
        }
    }

    private fun initView(data: Map<String, Any>?) {
        // The request button is hidden when the viewed user is already a friend or is the
        // signed-in user.
        if (data?.booleanValue("friend") == true || USER.userNo == data?.stringValue("user_no")) {
            findViewById<LinearLayout>(R.id.bottomBtn).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.bottomBtn).visibility = View.VISIBLE
        }
        // Each load sets this listener again, which replaces the previous one.
        findViewById<LinearLayout>(R.id.bottomBtn).setOnClickListener {
            dialog?.show()
        }
        // A worth of 0 or less shows empty text instead of a number, and the dialog copies
        // whatever text results.
        val coin = data?.intValue("cattle_worth") ?: 0
        if (coin > 0) {
            findViewById<TextView>(R.id.coinTxt).text = coin.toString()
        } else {
            findViewById<TextView>(R.id.coinTxt).text = ""
        }
        dialog?.findViewById<TextView>(R.id.coinTxt)?.text = findViewById<TextView>(R.id.coinTxt).text
        findViewById<ImageView>(R.id.userHead).setImageUrl(data?.stringValue("cattle_people_photo"))
        findViewById<TextView>(R.id.userName).text = data?.stringValue("cattle_people_name")
        findViewById<TextView>(R.id.userDesc).text = "现居 " + data?.stringValue("cattle_people_address")
        findViewById<TextView>(R.id.mCityPeopleDesc).text = data?.stringValue("cattle_people_abstract")
        // An empty or missing label string splits into one empty item, which still produces one
        // blank tag.
        val arrList = (data?.stringValue("cattle_people_label") ?: "").split("|")
        var i = 0
        val bgColors: MutableList<String> = arrayListOf("#FDD8E7", "#FCDBD9", "#FDE3CF", "#CFEFDF", "#CFEDF0") // 背景颜色
        val textColors: MutableList<String> = arrayListOf("#F5317F", "#F04134", "#F56A00", "#00A854", "#00A2AE")   // 字体颜色
        datas.clear()
        for (str in arrList) {
            val map = mutableMapOf<String, Any>()
            // Both palettes have five entries, so each label keeps a matched pair. For example, i
            // = 5 wraps to index 0 and reuses the first pair.
            map["colorBg"] = bgColors[i % bgColors.size]
            map["colorText"] = textColors[i % textColors.size]
            map["labelName"] = str
            datas.add(map)
            i++
        }
        //添加标签View
        addTagViews()
    }
}
