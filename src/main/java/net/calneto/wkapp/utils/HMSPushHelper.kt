package net.calneto.wkapp.utils

import android.app.Activity
import android.content.Context
import android.os.Build

import top.valravia.library.utils.LUtil

/**
 * Huawei push. It exists only on Huawei devices and needs the HMS package, which this build does
 * not carry, so both calls do nothing but note it on a Huawei device.
 */
class HMSPushHelper private constructor() {

    companion object {
        private val instance = HMSPushHelper()

        fun getInstance(): HMSPushHelper = instance
    }

    private fun isHuawei() = "huawei".equals(Build.MANUFACTURER, true)

    fun initHMSAgent(context: Context) {
        if (isHuawei()) {
            LUtil.i("HMS push is not available")
        }
    }

    fun getHMSToken(activity: Activity) {
        if (isHuawei()) {
            LUtil.i("HMS push is not available")
        }
    }
}
