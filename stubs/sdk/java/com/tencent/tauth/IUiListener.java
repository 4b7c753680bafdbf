// Stand-in for the QQ SDK's IUiListener (com.tencent.tauth), which no registry serves; written from the app's callers.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
