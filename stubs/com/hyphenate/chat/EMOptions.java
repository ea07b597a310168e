package com.hyphenate.chat;

/**
 * Stand-in for Hyphenate's EMOptions. The in-memory chat client only keeps these settings; none
 * of them changes what it does.
 */
public class EMOptions {

    public boolean isAutoLogin = true;
    public String appKey;
    public boolean acceptInvitationAlways = true;
    public boolean requireAck;
    public boolean requireDeliveryAck;
    public String fcmNumber;
    public boolean isAutoDownloadThumbnail = true;
    public boolean isUseFCM;
    public String mipushAppId;
    public String mipushAppKey;

    public void setMipushConfig(String appId, String appKey) {
        mipushAppId = appId;
        mipushAppKey = appKey;
    }
}
