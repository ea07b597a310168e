package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK's Tencent (QQ sign-in). The QQ app and its server are absent: sign-in
 * ends cancelled unless a test has set the account with {@link #setAccount}; then the listener
 * gets that account. Answers are posted to the main looper.
 */
public class Tencent {

    private static JSONObject account;

    private final QQToken token = new QQToken();

    /**
     * The account the next sign-in returns; a null openId clears it.
     *
     * @param expiresIn 有效期，单位秒
     */
    public static void setAccount(String openId, String accessToken, String expiresIn) {
        if (openId == null) {
            account = null;
            return;
        }
        try {
            account = new JSONObject()
                    .put("ret", 0)
                    .put("openid", openId)
                    .put("access_token", accessToken)
                    .put("expires_in", expiresIn);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * Sign-in answers directly to the listener, so no activity result carries it.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject answer = account;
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
        return 0;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }
}
