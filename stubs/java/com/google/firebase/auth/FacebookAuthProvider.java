// Stand-in for firebase-auth (not served here): builds Facebook credentials, which FirebaseAuth
// refuses.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    public static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID);
    }
}
