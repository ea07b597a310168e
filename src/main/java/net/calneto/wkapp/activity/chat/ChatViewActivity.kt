/*
 * Hosts a one-to-one or group chat from the launch extras built by the companion functions. It
 * reads the title, the chat id and the name and avatar data, then hands the same extras to a
 * ChatViewFragment added to the container. The activity registers itself as that fragment's
 * SendMessageListener, so each message passed to sendMessage() is stamped with sender and
 * conversation attributes. The right-hand button opens group info for group chats and is hidden
 * otherwise.
 */
package net.calneto.wkapp.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.hyphenate.chat.EMMessage
import kotlinx.android.synthetic.main.a_chat_view.*
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.activity.login.LoginActivity
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.isLogin
import net.calneto.wkapp.fragment.chat.ChatViewFragment
import top.valravia.library.AppManager

/**
 * 功能：单聊和群聊功能
 */
class ChatViewActivity : AppActivity(), ChatViewFragment.SendMessageListener {
    private lateinit var chat: ChatViewFragment
    private var isGroup: Boolean = false
    private var chatId: String = ""
    private var groupName: String = ""
    private var groupHead: String = ""
    private var title: String = ""
    private var otherName: String = ""
    private var otherHead: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_chat_view)
        ibBack.setOnClickListener {
            finish()
        }
        // When extras are present, the listener below replaces this one, because a view keeps only
        // one click listener.
        rightBtn.setOnClickListener {
            if (isGroup) {
                // The id is stored on GroupInfoActivity before jump(), so the value is already in
                // place when the new screen is launched.
                GroupInfoActivity.id = chatId
                jump(GroupInfoActivity::class.java)
            }
        }
        chat = ChatViewFragment()
        chat.arguments = intent.extras
        chat.messageListener = this
        // Without extras, the fragment is never added and the title stays unset.
        if (intent.extras == null)
            return
        isGroup = intent.extras.getBoolean("isGroup")
        titleText.text = intent.extras.getString("title")
        title = intent.extras.getString("title")
        chatId = intent.extras.getString("userId")
        // The fragment received these same extras above, so it sees every key read here.
        supportFragmentManager.beginTransaction().add(top.valravia.library.R.id.container, chat).commit()
        if (isGroup) {
            groupName = intent.extras.getString("title")
            groupHead = intent.extras.getString("groupHead")
            rightBtn.visibility = View.VISIBLE
            rightBtn.setImageResource(R.mipmap.group)
        } else {
            rightBtn.visibility = View.GONE
            otherHead = intent.extras.getString("otherHead")
            otherName = intent.extras.getString("otherName")
        }
        rightBtn.setOnClickListener {
            if (isGroup) {
                GroupInfoActivity.id = chatId
                jump(GroupInfoActivity::class.java)
            } else {
                if (!isLogin()) {
                    jump(LoginActivity::class.java)
                    return@setOnClickListener
                }
                AppManager.getInstance().fnishToActivity(ChatIndexActivity::class.java, true)
            }
        }
    }

    /**
     * Group chats also get groupName and groupHead. otherName and otherHead are set in both cases,
     * but they remain empty strings in group chats because onCreate fills them only for single
     * chats.
     */
    override fun sendMessage(message: EMMessage) {
        if (isGroup) {
            message.setAttribute("groupName", groupName)
            message.setAttribute("groupHead", groupHead)
        }
        message.setAttribute("userHead", USER.userHead)
        message.setAttribute("nickName", USER.nickName)
        message.setAttribute("otherName", otherName)
        message.setAttribute("otherHead", otherHead)
    }

    companion object {

        /**
         * @param context 上下文
         * @param userID  对方用户名
         * @param userName 对方用户名字
         * @param otherName  对方用户名字
         * @param otherHead 对方用户头像
         */
        fun newInstanceSingle(context: Activity, userID: String, userName: String, otherName: String, otherHead: String) {
            // The keys written here must match those read in onCreate: isGroup, title, userId,
            // otherName and otherHead. chatType reaches the fragment along with the rest of the
            // extras.
            val bundle = Bundle()
            bundle.putInt("chatType", 1)
            bundle.putBoolean("isGroup", false)
            bundle.putString("userId", userID)
            // userName becomes the title bar text, while otherName is kept separately for message
            // attributes.
            bundle.putString("title", userName)
            bundle.putString("otherName", otherName)
            bundle.putString("otherHead", otherHead)
            val intent = Intent(context, ChatViewActivity::class.java)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }

        /**
         * @param context 上下文
         * @param groupID 群组ID
         * @param groupName 群组名字
         * @param groupHead 群组头像
         */
        fun newInstanceGroup(context: Activity, groupID: String, groupName: String, groupHead: String) {
            val bundle = Bundle()
            bundle.putInt("chatType", 2)
            bundle.putBoolean("isGroup", true)
            // The group id goes under the same userId key that single chats use, so chatId holds
            // either a user id or a group id.
            bundle.putString("userId", groupID)
            bundle.putString("title", groupName)
            bundle.putString("groupHead", groupHead)
            val intent = Intent(context, ChatViewActivity::class.java)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }
}
