// Stand-in for the QQ SDK: result listener of sign-in and API calls (onComplete gets a JSONObject).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object o);

    void onError(UiError e);

    void onCancel();
}
