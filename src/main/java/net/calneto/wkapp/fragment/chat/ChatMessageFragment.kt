/*
 * Shows the chat conversation list with the title bar and search field hidden, and opens a chat
 * screen when a conversation is tapped. `initView` fills the list and registers a local broadcast
 * receiver that refreshes it whenever `Constant.conversationListDidUpdate` is sent. `onDestroy`
 * removes that receiver. On a tap, display names and avatars come from the extension attributes of
 * the conversation's last message.
 */
package net.calneto.wkapp.fragment.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.view.View

import com.hyphenate.chat.EMConversation
import com.hyphenate.easeui.ui.EaseConversationListFragment

import net.calneto.wkapp.activity.chat.ChatViewActivity
import net.calneto.wkapp.config.Constant
import net.calneto.wkapp.extend.stringValue

open class ChatMessageFragment : EaseConversationListFragment(), EaseConversationListFragment.EaseConversationListItemClickListener {

    /**
     * Refreshes the list on each conversation-update broadcast.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refresh()
        }
    }

    override fun initView() {
        super.initView()
        hideTitleBar()
        (query.parent as View).visibility = View.GONE;
        setConversationListItemClickListener(this)
        context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(receiver, IntentFilter(Constant.conversationListDidUpdate)) }
        // Clearing first keeps a repeated `initView` from adding the same conversations twice.
        conversationList.clear()
        conversationList.addAll(loadConversationList())
        conversationListView.refresh()
    }

    /**
     * Matches the registration in `initView`; if `context` is null here, the unregister step is
     * skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver) }
    }

    override fun onListItemClicked(conversation: EMConversation?) {
        val lastMessage = conversation?.lastMessage
        // `lastExt` is null when there is no last message, so every name and avatar falls back to
        // an empty string.
        val lastExt = if (conversation != null && lastMessage != null) lastMessage.ext() else null;
        if (conversation != null && conversation.isGroup) {
            if (activity != null) {
                activity?.run {
                    // The conversation ID is passed as the group number.
                    ChatViewActivity.newInstanceGroup(this, conversation.conversationId() ?: "", lastExt?.stringValue("groupName")
                            ?: "", lastExt?.stringValue("groupHead")
                            ?: "")
                }
            }
        } else {
            if (activity != null) {
                activity?.run {
                    // Any conversation that is not a group, including a null one, is opened as a
                    // one-to-one chat.
                    ChatViewActivity.newInstanceSingle(this,
                            conversation?.conversationId() ?: "",
                            lastExt?.stringValue("otherName") ?: "",
                            lastExt?.stringValue("otherName") ?: "",
                            lastExt?.stringValue("otherHead") ?: "")
                }
            }
        }
    }

}
