package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;

/**
 * Stand-in for Hyphenate's EMClient: an in-memory chat client for this process. Login always
 * succeeds, at once and on the caller's thread, and makes the user name the current user.
 */
public class EMClient {

    private static final EMClient ourInstance = new EMClient();
    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private volatile String currentUser;

    public static EMClient getInstance() {
        return ourInstance;
    }

    private EMClient() {
    }

    /**
     * The in-memory client needs neither the context nor the options.
     */
    public void init(Context context, EMOptions options) {
    }

    /**
     * Nothing is logged by the in-memory client, so the flag is not kept.
     */
    public void setDebugMode(boolean debugMode) {
    }

    public void login(String username, String password, EMCallBack callback) {
        currentUser = username;
        callback.onSuccess();
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        currentUser = null;
        callback.onSuccess();
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }
}
