package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's UiError: the error a QQ request answers with.
 */
public class UiError {

    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
