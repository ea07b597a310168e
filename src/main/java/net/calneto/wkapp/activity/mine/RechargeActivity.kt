/*
 * Fetches recharge packages from the server and shows them in a three-column grid where the user
 * picks one. The pick is stored as a "selecte" flag inside each map in datas, and every other flag
 * is cleared before one is set. The pay button is enabled only when a package is selected and the
 * agreement box is checked. It opens a PayDialog built from the chosen package. A local paySuccess
 * broadcast then hands payNum plus sendNum to PaySuccessActivity and opens that screen. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package net.calneto.wkapp.activity.mine

import com.alibaba.fastjson.JSONObject
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.config.Constant
import net.calneto.wkapp.dialog.PayDialog
import net.calneto.wkapp.extend.booleanValue
import net.calneto.wkapp.extend.floatValue
import net.calneto.wkapp.extend.intValue
import net.calneto.wkapp.http.Http
import net.calneto.wkapp.webview.BarWebActivity

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.widget.StateButton

class RechargeActivity : AppActivity(), MultiItemTypeAdapter.OnItemClickListener {

    /**
     * Clearing every flag first keeps at most one item selected. The button label is built from
     * the tapped item's payNum, and checkBtn then decides whether the button is enabled.
     */
    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        clean()
        val any = datas[position]
        any["selecte"] = true
        datas[position] = any
        adapter?.notifyDataSetChanged()

        val submit = findViewById<StateButton>(R.id.btnSubmit)
        submit.text = "支付${StringUtil.toIntString(any.intValue("payNum"))}元"
        checkBtn()
    }

    /**
     * Returning true marks the long press as consumed, so it has no further effect.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }

    private var payDialog: PayDialog ?= null


    /**
     * Reads the selection as it stands when the broadcast arrives and does nothing if none is
     * flagged. For example, payNum 100 and sendNum 10 give cion 110.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val item = getSelecteItem()
            item?.let {
                val payNum = it.intValue("payNum")
                val sendNum = it.intValue("sendNum")
                PaySuccessActivity.cion = payNum + sendNum
                jump(PaySuccessActivity::class.java)
                payDialog?.dismiss()
            }

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_recharge)
        findViewById<ImageView>(R.id.ibBack).setOnClickListener {
            finish()
        }
        // Only in-process broadcasts with the Constant.paySuccess action reach the receiver. The
        // registration must stay paired with the unregister call in onDestroy.
        val intentFilter = IntentFilter()
        intentFilter.addAction(Constant.paySuccess)
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, intentFilter)

        val accountTv = findViewById<TextView>(R.id.accountTv)
        accountTv.text = "购买账号：${USER.nickName}"

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        // Flagged items get the selected background and accent text colour, and all others get the
        // normal ones. The amount is shown with two decimals, so a payNum of 6 renders as 6.00.
        adapter = object : CommonAdapter<MutableMap<String, Any>>(this, R.layout.item_recharge, datas) {
            override fun convert(holder: ViewHolder, t: MutableMap<String, Any>, position: Int) {
                if (t.booleanValue("selecte")) {
                    holder.setBackgroundRes(R.id.reachargeLayout, R.drawable.recharge_bg_selecte)
                    holder.setTextColor(R.id.moneyTv, Color.parseColor("#5B5FE1"))
                    holder.setTextColor(R.id.sendTv, Color.parseColor("#5B5FE1"))
                } else {
                    holder.setBackgroundRes(R.id.reachargeLayout, R.drawable.recharge_bg_nomal)
                    holder.setTextColor(R.id.moneyTv, Color.parseColor("#2A2A2A"))
                    holder.setTextColor(R.id.sendTv, Color.parseColor("#2A2A2A"))
                }
                holder.setAlpha(R.id.moneyTv, 1f)
                holder.setAlpha(R.id.sendTv, 0.5f)
                holder.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), R.id.moneyTv)
                holder.setText(R.id.moneyTv, String.format("%.2f", StringUtil.toFloat(t["payNum"])))

                holder.setText(R.id.sendTv, "送" + StringUtil.toIntString(t["sendNum"]) + "蟠桃")

            }
        }
        recyclerView.adapter = adapter
        // datas is still empty at this point; getRechargelist fills it asynchronously and
        // refreshes the grid.
        adapter?.setOnItemClickListener(this)
        getRechargelist()

        val checkBox = findViewById<CheckBox>(R.id.cb_agreement)
        // Rechecks on every toggle, so unchecking the box disables the button even while a package
        // is selected.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            checkBtn()
        }
        findViewById<TextView>(R.id.tv_agreement).setOnClickListener {
            // BarWebActivity takes its page and title from these shared fields, so they must be
            // set before the jump.
            BarWebActivity.url = Config.H5_BASE + "v2/agreement/pay-server.htm"
            BarWebActivity.titleStrig = "充值服务协议"
            jump(BarWebActivity::class.java)

        }

        findViewById<LinearLayout>(R.id.wentiBtn).setOnClickListener {
            BarWebActivity.url = Config.H5_BASE + "v2/agreement/pay-common-problems.htm"
            BarWebActivity.titleStrig = "充值常见问题"
            jump(BarWebActivity::class.java)

        }
        findViewById<StateButton>(R.id.btnSubmit).setOnClickListener {
            // Tapping the button with no package selected does nothing.
            val selecteItem = getSelecteItem() ?: return@setOnClickListener
            showPay(selecteItem)

        }


    }

    /**
     * Any previous dialog is dismissed and dropped, so only one is ever shown. For payNum 30 and
     * sendNum 3, the parameters are amount "30.00", peachNumber 30 and givpeachNumbe 3.
     */
    private fun showPay(selecteItem: MutableMap<String, Any>) {
        payDialog?.let {
            it.dismiss()
            payDialog = null
        }
        payDialog = PayDialog(self)
        payDialog?.payMoney = selecteItem.floatValue("payNum")
        val map = hashMapOf<String, Any>()
        map["amount"] = String.format("%.2f", selecteItem.floatValue("payNum"))
        map["peachNumber"] = selecteItem.intValue("payNum")
        map["givpeachNumbe"] = selecteItem.intValue("sendNum")
        payDialog?.parameter = map
        payDialog?.show()
    }


    /**
     * The balance is reloaded on every resume, including the return from the payment success
     * screen.
     */
    override fun onResume() {
        super.onResume()
        getAccount()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver)
        super.onDestroy()
    }


    /**
     * Replaces datas wholesale with the response items cast to maps, which drops any existing
     * selection. A null data field leaves the grid empty.
     */
    private fun getRechargelist() {
        Http.post<List<Any>>("v2/myWalletApi/queryRechargeSetMealList", true) {
            val list = it.data?.map {
                it as MutableMap<String, Any>
            }
            datas.clear()
            list?.let {
                datas.addAll(it)
            }
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Shows accountAmount formatted with two decimals in moneyTv.
     */
    private fun getAccount() {
        Http.post<JSONObject>("v2/myWalletApi/queryUserAccount", false) {
            val data = it.data
            LUtil.d(data?.toJSONString())
            val moneyTv = findViewById<TextView>(R.id.moneyTv)
            moneyTv.text = StringUtil.toString(String.format("%.2f", data?.floatValue("accountAmount")))

        }
    }


    private var adapter: CommonAdapter<MutableMap<String, Any>>? = null
    /**
     * This is the same list instance handed to the adapter, so changes here appear only after
     * notifyDataSetChanged.
     */
    private var datas: ArrayList<MutableMap<String, Any>> = arrayListOf()
    /**
     * Sets the flag to false on every item, leaving nothing selected until onItemClick flags one.
     */
    fun clean() {
        datas.forEachIndexed { index, any ->
            any["selecte"] = false
            datas[index] = any
        }
    }

    /**
     * Returns the first flagged item, or null when none is flagged, which every caller treats as
     * no package chosen.
     */
    fun getSelecteItem(): MutableMap<String, Any>? {
        datas.forEach {
            if (it.booleanValue("selecte")) {
                return it
            }
        }
        return null
    }

    /**
     * The button is enabled only when both a selection exists and the agreement box is checked;
     * otherwise it is disabled.
     */
    fun checkBtn() {
        val item = getSelecteItem()
        val submit = findViewById<StateButton>(R.id.btnSubmit)
        if (item != null) {
            val checkBox = findViewById<CheckBox>(R.id.cb_agreement)
            submit.isEnabled = checkBox.isChecked
        } else {
            submit.isEnabled = false
        }
    }

}
