/*
 * Stand-in for the QQ connect SDK's IUiListener (the SDK is not served here): what a QQ login
 * answers to.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();

    void onWarning(int warningCode);
}
