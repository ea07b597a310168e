package net.calneto.wkapp.config

/**
 * Addresses and keys of the app. Every address is a setting: it points at the local stub server
 * by default and can be changed at run time (EnvClickListener sets IP). The ids and keys are
 * placeholders.
 */
object Config {

    /** The app server's base URL, ending in "/". */
    var IP = "http://127.0.0.1:8080/"

    /** The servers EnvClickListener offers. */
    val IPS = arrayListOf("http://127.0.0.1:8080/")

    private var h5Base: String? = null

    /** Base of the web pages, ending in "/"; IP + "h5/" until set. */
    var H5_BASE: String
        get() = h5Base ?: IP + "h5/"
        set(value) {
            h5Base = value
        }

    fun getURL(path: String) = IP + path

    const val WX_APPID = "YOUR_WX_APPID"
    const val WX_SECRET = "YOUR_WX_SECRET"
    const val QQ_APPID = "YOUR_QQ_APPID"
    const val SINA_APPID = "YOUR_SINA_APPID"
    const val SINA_URL = "YOUR_SINA_REDIRECT_URL"
    const val SINA_SCOPE = "all"
    // 百度翻译
    const val BDFY_KEY = "YOUR_BDFY_APPID"
    const val BDFY_PWD = "YOUR_BDFY_KEY"

    // Outside services: the same local server under another host name than IP, since
    // AppInterceptor adds the session to every request under IP.
    /** Reverse geocoding (Tencent map). */
    var MAP_URL = "http://localhost:8080/ws/geocoder/v1/"
    /** Baidu translation. */
    var FANYI_URL = "http://localhost:8080/api/trans/vip/translate"
    /** WeChat sign-in API base, ending in "/". */
    var WX_API = "http://localhost:8080/sns/"
    /** Weibo user info. */
    var WEIBO_API = "http://localhost:8080/2/users/show.json"
}
