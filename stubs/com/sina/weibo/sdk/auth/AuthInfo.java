package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * Stand-in for the Weibo SDK's (4.x) AuthInfo: the app key, redirect address and scope of a
 * sign-in, which the stand-in sign-in does not need.
 */
public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
