package net.calneto.wkapp.fragment.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.util.Pair
import android.view.View

import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.easeui.ui.EaseConversationListFragment

import net.calneto.wkapp.activity.chat.ChatViewActivity
import net.calneto.wkapp.config.Constant
import net.calneto.wkapp.extend.stringValue

/**
 * Page 2 of MessageFragment: the group conversations, newest first, refreshed on
 * Constant.conversationListDidUpdate. A tap opens the group chat, named from the last message's
 * ext (groupName, groupHead).
 */
class GroupMessageFragment : EaseConversationListFragment(),
    EaseConversationListFragment.EaseConversationListItemClickListener {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refresh()
        }
    }

    override fun initView() {
        super.initView()
        hideTitleBar()
        (query.parent as View).visibility = View.GONE
        setConversationListItemClickListener(this)
        context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(receiver, IntentFilter(Constant.conversationListDidUpdate)) }
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver) }
    }

    /**
     * The group conversations that have messages.
     */
    override fun loadConversationList(): List<EMConversation> {
        val conversationList = ArrayList<Pair<Long, EMConversation>>()
        EMClient.getInstance().chatManager().allConversations.values.forEach {
            val last = it.lastMessage
            if (it.isGroup && last != null) {
                conversationList.add(Pair(last.msgTime, it))
            }
        }
        sortConversationByLastChatTime(conversationList)
        return conversationList.map { it.second }
    }

    override fun onListItemClicked(conversation: EMConversation?) {
        conversation ?: return
        val ext = conversation.lastMessage?.ext()
        activity?.let {
            ChatViewActivity.newInstanceGroup(it, conversation.conversationId() ?: "",
                ext?.stringValue("groupName") ?: "", ext?.stringValue("groupHead") ?: "")
        }
    }
}
