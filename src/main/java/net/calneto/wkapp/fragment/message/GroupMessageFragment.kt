package net.calneto.wkapp.fragment.message

import com.hyphenate.chat.EMConversation

import net.calneto.wkapp.fragment.chat.ChatMessageFragment

/**
 * Page 2 of MessageFragment: ChatMessageFragment's conversation list, with the group
 * conversations only.
 */
class GroupMessageFragment : ChatMessageFragment() {

    override fun loadConversationList(): List<EMConversation> {
        return super.loadConversationList().filter { it.isGroup }
    }
}
