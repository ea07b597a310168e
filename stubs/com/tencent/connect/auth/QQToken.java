package com.tencent.connect.auth;

/**
 * Stand-in for the QQ SDK's QQToken: the session (openid, access token and its expiry).
 */
public class QQToken {

    private String openId;
    private String accessToken;
    private long expiresAt;

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * @param expiresIn 有效期，单位秒
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public boolean isSessionValid() {
        return openId != null && accessToken != null && System.currentTimeMillis() < expiresAt;
    }
}
