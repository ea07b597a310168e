/*
 * Parses a JSON response into a ResultBean. On code "200" it calls success and then shows the
 * message as a success toast. Otherwise it shows the message as an error and passes it to the
 * optional error lambda.
 */
package net.calneto.wkapp.http

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import net.calneto.wkapp.bean.ResultBean
import top.valravia.library.AppManager
import top.valravia.library.BaseApplication
import top.valravia.library.http.BaseCallback
import top.valravia.library.utils.StringUtil
import top.valravia.library.utils.TUtil

/**
 * code 为 200 时回调成功并提示返回信息，
 * 否则提示错误信息并回调 error
 */
open class WkCallback<T>(
    private var success: (ResultBean<T>) -> Unit,
    var error: ((String) -> Unit)? = null
) : BaseCallback<T>() {

    override fun onSuccess(json: String) {
        val bean = JSON.parseObject<ResultBean<T>>(
            json,
            object : TypeReference<ResultBean<T>>() {})
        // A null bean and any code other than "200" both take the failure branch.
        if (bean != null && "200" == bean.code) {
            success(bean)
            if (StringUtil.isNotEmpty(bean.message)) {
                // The toast is anchored to the current top activity; success has already run, even
                // when no message is shown.
                TUtil.success(AppManager.getInstance().topActivity, bean.message!!, 2)
            }
        } else {
            if (StringUtil.isNotEmpty(bean?.message)) {
                onFail(Exception(bean?.message))
            }
            // error runs whenever the message is non-null, even an empty one: "" shows no toast
            // but still calls error(""). A null message skips both.
            bean?.message?.let { error?.let { it1 -> it1(it) } }
        }
    }

    override fun onFail(e: Throwable?) {
        e?.message?.let { TUtil.error(BaseApplication.getContext(), it, 2) }
    }
}
