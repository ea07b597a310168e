package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Weibo SDK's (4.x) Oauth2AccessToken: the signed-in account's uid and token.
 */
public class Oauth2AccessToken {

    private final String uid;
    private final String token;

    public Oauth2AccessToken(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public boolean isSessionValid() {
        return token != null && !token.isEmpty();
    }
}
