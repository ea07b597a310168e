package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

/**
 * Stand-in for the Weibo SDK's (4.x) SsoHandler (Weibo sign-in). The Weibo app and its server are
 * absent: sign-in ends cancelled unless a test has set the account with {@link #setAccount}; then
 * the listener gets that account's token. Answers are posted to the main looper.
 */
public class SsoHandler {

    private static Oauth2AccessToken account;

    /**
     * The account the next sign-in returns; a null uid clears it.
     */
    public static void setAccount(String uid, String token) {
        account = uid == null ? null : new Oauth2AccessToken(uid, token);
    }

    public SsoHandler(Activity activity) {
    }

    public void authorize(final WbAuthListener listener) {
        final Oauth2AccessToken answer = account;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer == null) {
                    listener.cancel();
                } else {
                    listener.onSuccess(answer);
                }
            }
        });
    }

    /**
     * Sign-in answers directly to the listener, so no activity result carries it.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
