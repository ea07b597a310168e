/*
 * Shows the chat conversation list with a header row for system notices above it. initView hides
 * the title and search bars, registers a local broadcast receiver and inflates the header before
 * loading the list. The header is lateinit and assigned only in initView, so the receiver and
 * onResume, which both read it, depend on initView having run first. On a broadcast the receiver
 * reloads the list and redraws the header's red badge from USER.noticeMessageCount, and onResume
 * fills the header text from the saved USER fields. Clicking a row opens ChatViewActivity with
 * names read from the last message's ext map.
 */
package net.calneto.wkapp.fragment.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.easeui.ui.EaseConversationListFragment
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.chat.ChatViewActivity
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.config.Constant
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.webview.NoBarWebActivity
import top.valravia.library.utils.StringUtil

class UserMessageFragment : EaseConversationListFragment(),
    EaseConversationListFragment.EaseConversationListItemClickListener {

    /**
     * Assigned only in initView; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var header: View

    override fun initView() {
        super.initView()
        hideTitleBar()
        (query.parent as View).visibility = View.GONE
        setConversationListItemClickListener(this)
        // Skipped when context is null; paired with the unregister call in onDestroy.
        context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(receiver, IntentFilter(Constant.conversationListDidUpdate)) }
        header = LayoutInflater.from(context).inflate(R.layout.h_user_message, null, false)
        header.setOnClickListener {
            // The unread count is reset to "0" and saved before the page opens, so onResume hides
            // the badge when the user comes back.
            USER.noticeMessageCount = "0"
            USER.save()
            // The target page is set on NoBarWebActivity's shared url field, not passed in the
            // Intent.
            NoBarWebActivity.url = Config.H5_BASE + "v2/components/system.html"
            startActivity(Intent(context, NoBarWebActivity::class.java))
        }
        conversationListView.addHeaderView(header)
        loadConversationList()
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // refresh reloads the rows, then the badge is redrawn: a count of "3" shows the badge
            // with 3, and "0" hides it.
            refresh()
            val view = header.findViewById<TextView>(R.id.mRed)
            if (StringUtil.toInt(USER.noticeMessageCount) > 0) {
                view.visibility = View.VISIBLE
                view.text = USER.noticeMessageCount
            } else {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * Pairs each non-empty conversation with its last message time, sorts the pairs, then keeps
     * only one-to-one Chat conversations whose last message has an ext map, so group conversations
     * are not listed.
     */
    override fun loadConversationList(): List<EMConversation> {
        val manager = EMClient.getInstance().chatManager()
        val allConversations = manager.allConversations
        val conversationList = ArrayList<Pair<Long, EMConversation>>()
        // The map is locked while iterating, so other code that synchronizes on it cannot change
        // it in the middle of the loop.
        synchronized(allConversations) {
            allConversations.forEach {
                // Empty conversations are skipped, so lastMessage below always has a message to
                // read.
                if (it.value.allMessages.size != 0) {
                    // A conversation whose last sender is "10000" is deleted through the chat
                    // manager, with true passed as the second argument, and is left out of the
                    // list.
                    if ("10000" == it.value.lastMessage.from) {
                        EMClient.getInstance().chatManager().deleteConversation(it.value.conversationId(), true)
                    } else {
                        conversationList.add(Pair(it.value.lastMessage.msgTime, it.value))
                    }
                }
            }
        }
        // If sorting throws, the exception is only printed and the pairs keep their map order.
        try {
            sortConversationByLastChatTime(conversationList)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val list = ArrayList<EMConversation>()
        conversationList.forEach {
            val value = it.second
            if (value.type == EMConversation.EMConversationType.Chat) {
                // A conversation whose last message has no ext is dropped, since onListItemClicked
                // reads the display names from that map.
                if (value.lastMessage?.ext() != null) list.add(value)
            }
        }
        return list
    }

    override fun onResume() {
        super.onResume()
        // These fields are re-read on every resume, so changes made while away, such as the reset
        // count, show up on return.
        header.findViewById<TextView>(R.id.mContent).text = USER.noticeMessageText
        header.findViewById<TextView>(R.id.mTime).text = USER.noticeMessageTime
        val view = header.findViewById<TextView>(R.id.mRed)
        view.text = USER.noticeMessageCount
        // The text is parsed back into a number: "5" shows the badge, and "0" hides it.
        if (StringUtil.toInt(view.text) > 0) {
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver) }
    }

    override fun onListItemClicked(conversation: EMConversation?) {
        if (conversation != null) {
            // ext may be null; each name read from it then falls back to "".
            val extMessage = conversation.lastMessage?.ext()
            if (conversation.isGroup) {
                activity?.let {
                    val groupId = conversation.conversationId() ?: ""
                    val name = extMessage?.let {
                        it.stringValue("groupName")
                    } ?: ""
                    val groupHead = extMessage?.let {
                        it.stringValue("groupHead")
                    } ?: ""
                    ChatViewActivity.newInstanceGroup(it, groupId, name, groupHead)
                }
            } else {
                activity?.let {
                    // The conversation id is passed as the jid; name and remark both come from
                    // otherName.
                    val jid = conversation.conversationId() ?: ""
                    val name = extMessage?.let {
                        it.stringValue("otherName")
                    } ?: ""
                    val remark = extMessage?.let {
                        it.stringValue("otherName")
                    } ?: ""
                    val head = extMessage?.let {
                        it.stringValue("otherHead")
                    } ?: ""
                    ChatViewActivity.newInstanceSingle(it, jid, name, remark, head)
                }
            }
        }
    }
}
