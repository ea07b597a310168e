package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Hyphenate's EMChatManager: the conversations of this process, in memory. A
 * conversation is made with its first message; listeners are told on the caller's thread.
 */
public class EMChatManager {

    private final Map<String, EMConversation> conversations = new HashMap<>();
    private final CopyOnWriteArrayList<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    EMChatManager() {
    }

    /**
     * A listener already added is not added again.
     */
    public void addMessageListener(EMMessageListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * A copy keyed by conversation id, so callers may delete conversations while walking it.
     */
    public synchronized Map<String, EMConversation> getAllConversations() {
        return new HashMap<>(conversations);
    }

    /**
     * Null when there is no conversation with this id.
     */
    public synchronized EMConversation getConversation(String id) {
        return conversations.get(id);
    }

    public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type,
                                                       boolean createIfNotExists) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null && createIfNotExists) {
            conversation = new EMConversation(id, type);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    /**
     * The messages always go with the conversation, whatever deleteMessages says.
     */
    public synchronized boolean deleteConversation(String id, boolean deleteMessages) {
        return conversations.remove(id) != null;
    }

    public synchronized int getUnreadMessageCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    /**
     * Puts the message into the conversation with its receiver (user or group), read, and tells
     * the listeners through onMessageChanged.
     */
    public void sendMessage(EMMessage message) {
        conversationOf(message, message.getTo()).appendMessage(message, false);
        for (EMMessageListener listener : listeners) {
            listener.onMessageChanged(message, null);
        }
    }

    /**
     * A message from another user arrives: it goes, unread, into the conversation with its sender,
     * or with its group (its receiver) for a group message, and the listeners get
     * onMessageReceived. Messages of a blocked group are dropped.
     */
    public void receiveMessage(EMMessage message) {
        boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
        if (group && EMClient.getInstance().groupManager().isBlocked(message.getTo())) {
            return;
        }
        conversationOf(message, group ? message.getTo() : message.getFrom()).appendMessage(message, true);
        for (EMMessageListener listener : listeners) {
            listener.onMessageReceived(Collections.singletonList(message));
        }
    }

    private EMConversation conversationOf(EMMessage message, String id) {
        return getConversation(id, message.getChatType() == EMMessage.ChatType.GroupChat
                ? EMConversation.EMConversationType.GroupChat
                : EMConversation.EMConversationType.Chat, true);
    }
}
