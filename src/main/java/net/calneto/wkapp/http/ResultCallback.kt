/*
 * Parses a JSON response into a ResultBean with fastjson and acts on its code. "200" passes the
 * bean to the success lambda. "401" logs out and sends the user to login, but only while logged
 * in. Any other code shows the bean's message as an error toast.
 */
package net.calneto.wkapp.http

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.common.isLogin
import net.calneto.wkapp.common.loginFail
import net.calneto.wkapp.common.toLogin
import top.valravia.library.BaseApplication
import top.valravia.library.http.BaseCallback
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.utils.TUtil

/**
 * code 为 200 时回调成功，401 时重新登录，
 * 其余情况提示返回的错误信息
 */
open class ResultCallback<T>(
    private var success: (ResultBean<T>) -> Unit
) : BaseCallback<T>() {

    override fun onSuccess(json: String) {
        // The anonymous TypeReference subclass keeps ResultBean<T> as the parse target type
        // instead of a raw class.
        val bean = JSON.parseObject<ResultBean<T>>(
            json,
            object : TypeReference<ResultBean<T>>() {})
        LUtil.d(bean?.toString() ?: "null")
        if (bean != null) {
            // The literal comes first, so a null code falls through to the last branch instead of
            // throwing.
            if ("200" == bean.code) {
                success(bean)
            } else if ("401" == bean.code) {
                // When the user is not logged in, a 401 does nothing at all: no redirect and no
                // toast.
                if (isLogin()) {
                    loginFail()
                    toLogin()
                    if (StringUtil.isNotEmpty(bean.message)) {
                        onFail(Exception(bean.message))
                    }
                }
            } else {
                // Non-200 codes never reach success; the user sees the message only if it is
                // non-empty.
                if (StringUtil.isNotEmpty(bean.message)) {
                    onFail(Exception(bean.message))
                }
            }
        } else {
            if (StringUtil.isNotEmpty(null)) {
                onFail(Exception(null as String?))
            }
        }
    }

    override fun onFail(e: Throwable?) {
        // A null exception or a null message shows nothing.
        e?.message?.let { TUtil.error(BaseApplication.getContext(), it, 2) }
    }
}
