// Stand-in for firebase-auth (not served here): extra facts about a sign-in.
package com.google.firebase.auth;

public interface AdditionalUserInfo {

    boolean isNewUser();
}
