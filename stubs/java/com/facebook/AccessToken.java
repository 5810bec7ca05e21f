// Stand-in for the Facebook SDK's sign-in (a sign-in service, not had here): nobody is ever signed in.
package com.facebook;

public final class AccessToken {
    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return true;
    }
}
