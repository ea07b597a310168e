package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK's UserInfo (the signed-in user's profile). The QQ server is absent:
 * getUserInfo answers with the user a test has set with {@link #setUser}, or cancelled when none
 * is set. Answers are posted to the main looper.
 */
public class UserInfo {

    private static JSONObject user;

    /**
     * The profile getUserInfo returns, under the keys QQUtil reads; a null nickName clears it.
     */
    public static void setUser(String nickName, String figureurlQq2, String gender) {
        if (nickName == null) {
            user = null;
            return;
        }
        try {
            user = new JSONObject()
                    .put("ret", 0)
                    .put("nickName", nickName)
                    .put("figureurl_qq_2", figureurlQq2)
                    .put("gender", gender);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject answer = user;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer == null) {
                    listener.onCancel();
                } else {
                    listener.onComplete(answer);
                }
            }
        });
    }
}
