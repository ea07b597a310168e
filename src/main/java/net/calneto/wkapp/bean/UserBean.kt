package net.calneto.wkapp.bean

import top.valravia.library.BaseApplication
import top.valravia.library.utils.SPUtil

/**
 * The session (common/Variable.kt USER), filled by fastjson from the login reply and kept through
 * SPUtil, which stores each declared field under its name. So every field is a String, Boolean or
 * other primitive, and the bean has no other fields. The fields are plain public fields, which
 * fastjson fills directly, so a null in the reply does not stop the parse.
 */
class UserBean {
    @JvmField var userNo: String = ""
    @JvmField var token: String = ""
    @JvmField var nickName: String? = ""
    @JvmField var userHead: String? = ""
    @JvmField var userType: String = ""
    @JvmField var isCattlePeople: Boolean = false
    @JvmField var cityName: String = ""
    @JvmField var lat: String = ""
    @JvmField var log: String = ""
    @JvmField var deviceNo: String = ""
    @JvmField var noticeMessageCount: String = "0"
    @JvmField var noticeMessageText: String = ""
    @JvmField var noticeMessageTime: String = ""
    @JvmField var guide: Boolean = false

    fun load() {
        SPUtil.loadData(this, BaseApplication.getContext())
    }

    fun save() {
        SPUtil.save(this, BaseApplication.getContext())
    }

    /**
     * Clears the signed-in user and saves; the city, location, device and guide stay.
     */
    fun exit() {
        userNo = ""
        token = ""
        nickName = ""
        userHead = ""
        userType = ""
        isCattlePeople = false
        noticeMessageCount = "0"
        noticeMessageText = ""
        noticeMessageTime = ""
        save()
    }
}
