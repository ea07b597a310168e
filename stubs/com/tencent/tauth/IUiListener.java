package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's IUiListener: the answer of a sign-in or a user-info request.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
