package com.hyphenate;

/**
 * Stand-in for Hyphenate's com.hyphenate.EMCallBack: the result of a chat client call such as
 * login.
 */
public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
