package com.hyphenate.easeui;

import android.content.Context;

import com.hyphenate.chat.EMOptions;

/**
 * Stand-in for the EaseUI kit's entry point. The in-memory chat client is set up by
 * EMClient.init, so the kit has nothing more to set up.
 */
public class EaseUI {

    private static final EaseUI ourInstance = new EaseUI();

    public static EaseUI getInstance() {
        return ourInstance;
    }

    private EaseUI() {
    }

    public boolean init(Context context, EMOptions options) {
        return true;
    }
}
