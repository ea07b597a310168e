package net.calneto.wkapp.dialog

import android.app.Activity
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.widget.TextView

import com.alibaba.fastjson.JSONObject

import net.calneto.wkapp.R
import net.calneto.wkapp.http.Http
import net.calneto.wkapp.utils.WxUtil

/**
 * Shows payMoney and pays it with WeChat: the pay button asks the server for an order with
 * parameter and hands the order to WxUtil.pay. Set payMoney and parameter before show().
 */
class PayDialog(activity: Activity) {

    var payMoney: Float = 0f
    var parameter: HashMap<String, Any> = hashMapOf()
    private val dialog = BottomSheetDialog(activity)

    init {
        dialog.setContentView(R.layout.d_pay)
        dialog.findViewById<View>(R.id.mClose)?.setOnClickListener { dismiss() }
        dialog.findViewById<View>(R.id.mWxPay)?.setOnClickListener { wxPay() }
    }

    fun show() {
        dialog.findViewById<TextView>(R.id.moneyTv)?.text = String.format("¥%.2f", payMoney)
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * The reply's data holds the order: partnerid, prepayid, noncestr, timestamp, package, sign.
     */
    private fun wxPay() {
        Http.post<JSONObject>("v2/myWalletApi/wxRecharge", true, parameter) {
            val order = it.data ?: return@post
            WxUtil.getInstance().pay(order.mapValues { entry -> entry.value?.toString() ?: "" })
        }
    }
}
