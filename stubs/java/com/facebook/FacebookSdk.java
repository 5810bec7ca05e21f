// Stand-in for the Facebook SDK's sign-in (a sign-in service, not had here): initialising does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
