package net.calneto.wkapp.utils

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.hyphenate.EMMessageListener
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMMessage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.calneto.wkapp.common.USER
import net.calneto.wkapp.config.Constant

import top.valravia.library.BaseApplication
import top.valravia.library.utils.StringUtil

/**
 * Listens for chat messages and tells the screens through local broadcasts: every arrival sends
 * Constant.conversationListDidUpdate and Constant.hasMessage. System notices come from user
 * "10000"; their count, text and time are kept in USER for the badge and the notice header.
 */
class ChatHelper private constructor() : EMMessageListener {

    companion object {
        private const val NOTICE_USER = "10000"
        private val instance = ChatHelper()

        fun getInstance(): ChatHelper = instance
    }

    fun init() {
        EMClient.getInstance().chatManager().addMessageListener(this)
    }

    override fun onMessageReceived(messages: MutableList<EMMessage>?) {
        var notice = false
        messages?.forEach {
            if (NOTICE_USER == it.from) {
                notice = true
                USER.noticeMessageCount = (StringUtil.toInt(USER.noticeMessageCount) + 1).toString()
                USER.noticeMessageText = it.body?.message ?: ""
                USER.noticeMessageTime = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(it.msgTime))
            }
        }
        if (notice) {
            USER.save()
        }
        val manager = LocalBroadcastManager.getInstance(BaseApplication.getContext())
        manager.sendBroadcast(Intent(Constant.conversationListDidUpdate))
        manager.sendBroadcast(Intent(Constant.hasMessage))
    }
}
