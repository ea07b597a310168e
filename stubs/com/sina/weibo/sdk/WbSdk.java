package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

/**
 * Stand-in for the Weibo SDK's (4.x) WbSdk. Nothing to install: sign-in is answered by the
 * SsoHandler stand-in.
 */
public class WbSdk {

    public static void install(Context context, AuthInfo authInfo) {
    }
}
