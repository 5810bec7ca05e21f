// Stand-in for the Facebook SDK's sign-in (a sign-in service, not had here).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
