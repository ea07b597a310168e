package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Weibo SDK's (4.x) WbConnectErrorMessage: the error a sign-in answers with.
 */
public class WbConnectErrorMessage {

    private final String errorCode;

    public WbConnectErrorMessage(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
