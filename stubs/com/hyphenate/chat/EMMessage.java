package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Hyphenate's EMMessage: a text message to a user or a group, with string
 * attributes (ext). An incoming message for a test is built the same way, then given its sender
 * with setFrom and handed to EMChatManager.receiveMessage.
 */
public class EMMessage {

    public enum ChatType {
        Chat, GroupChat
    }

    private String from;
    private String to;
    private final long msgTime = System.currentTimeMillis();
    private ChatType chatType = ChatType.Chat;
    private final EMTextMessageBody body;
    private final Map<String, Object> ext = new HashMap<>();

    private EMMessage(EMTextMessageBody body) {
        this.body = body;
    }

    /**
     * A single-chat message from the current user; set the chat type for a group.
     */
    public static EMMessage createTxtSendMessage(String content, String username) {
        EMMessage message = new EMMessage(new EMTextMessageBody(content));
        message.from = EMClient.getInstance().getCurrentUser();
        message.to = username;
        return message;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public EMTextMessageBody getBody() {
        return body;
    }

    public void setAttribute(String key, String value) {
        ext.put(key, value);
    }

    /**
     * The default is returned when the key is missing or its value is not a string.
     */
    public String getStringAttribute(String key, String defaultValue) {
        Object value = ext.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * The live attribute map, never null.
     */
    public Map<String, Object> ext() {
        return ext;
    }
}
