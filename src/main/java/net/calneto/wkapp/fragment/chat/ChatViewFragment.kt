/*
 * Chat screen built on EaseChatFragment that registers itself as its own helper and hides the
 * title bar. Each outgoing message is handed to an optional SendMessageListener and then sent by
 * the base class. Tapping an avatar opens a person page in NoBarWebActivity. The other helper
 * callbacks do nothing or return false or null.
 */
package net.calneto.wkapp.fragment.chat

import android.content.Intent
import android.view.View

import com.hyphenate.chat.EMMessage
import com.hyphenate.easeui.ui.EaseChatFragment
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider

import net.calneto.wkapp.config.Config
import net.calneto.wkapp.webview.NoBarWebActivity

/**
聊天页面
*/
class ChatViewFragment : EaseChatFragment(),EaseChatFragment.EaseChatFragmentHelper {

    var messageListener : SendMessageListener? = null

    interface SendMessageListener{
        fun sendMessage(message: EMMessage)
    }

    override fun initView() {
        super.initView()
        //隐藏标题栏
        hideTitleBar()

        setChatFragmentHelper(this@ChatViewFragment)
    }

    /**
     * The listener runs before super.sendMessage, so it sees each message before the base class
     * sends it.
     */
    override fun sendMessage(message: EMMessage) {

        messageListener?.sendMessage(message)

        super.sendMessage(message)
    }

    override fun onAvatarClick(username: String?) {
        val friendUserNo = username?:""
        // The page address and parameters go through NoBarWebActivity's static fields and must be
        // set before jump starts the activity. A null username becomes an empty friendUserNo.
        NoBarWebActivity.url = Config.H5_BASE+"v2/components/person.html"
        NoBarWebActivity.parameter =  hashMapOf<String, Any>("friendUserNo" to friendUserNo,"person_" to false)
        jump(NoBarWebActivity::class.java)
    }

    private fun jump(cls : Class<*>){
        val it = Intent(context,cls)
        context?.startActivity(it)
    }

    override fun onAvatarLongClick(username: String?) {

    }

    override fun onEnterToChatDetails() {

    }

    override fun onExtendMenuItemClick(itemId: Int, view: View?): Boolean {
        return false
    }

    override fun onSetMessageAttributes(message: EMMessage?) {

    }

    override fun onMessageBubbleLongClick(message: EMMessage?) {

    }

    override fun onSetCustomChatRowProvider(): EaseCustomChatRowProvider? {
        return null
    }

    override fun onMessageBubbleClick(message: EMMessage?): Boolean {
        return false
    }
}
