package net.calneto.wkapp.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import net.calneto.wkapp.config.Config
import net.calneto.wkapp.config.Constant

import top.valravia.library.utils.LUtil
import top.valravia.library.utils.TUtil

/**
 * WeChat's pay callback. A paid answer sends the local broadcast Constant.paySuccess, which
 * RechargeActivity waits for; a failed one shows a toast. It closes either way.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, Config.WX_APPID)
        api?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {
    }

    override fun onResp(baseResp: BaseResp?) {
        if (baseResp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            LUtil.d("pay errCode", baseResp.errCode.toString())
            when (baseResp.errCode) {
                BaseResp.ErrCode.ERR_OK -> LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent(Constant.paySuccess))
                BaseResp.ErrCode.ERR_USER_CANCEL -> TUtil.info(this, "已取消支付", 2)
                else -> TUtil.error(this, "支付失败", 2)
            }
        }
        finish()
    }
}
