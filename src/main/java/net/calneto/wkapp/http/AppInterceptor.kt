package net.calneto.wkapp.http

import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.isLogin
import net.calneto.wkapp.config.Config
import top.valravia.library.http.SimpleHttpInterceptor

/**
 * Adds the session (token, userNo) to the params of every request to the app's own server, that
 * is every url starting with Config.IP, while a user is signed in. The caller's map is copied, not
 * changed.
 */
class AppInterceptor : SimpleHttpInterceptor() {

    override fun interceptorParam(url: String, params: MutableMap<String, Any>?): MutableMap<String, Any>? {
        if (!url.startsWith(Config.IP) || !isLogin()) {
            return params
        }
        val map = HashMap<String, Any>()
        params?.let { map.putAll(it) }
        map["token"] = USER.token
        map["userNo"] = USER.userNo
        return map
    }
}
