// Stand-in for firebase-auth (not served here): the signed-in user; FirebaseAuth never has one.
package com.google.firebase.auth;

public abstract class FirebaseUser {

    public abstract String getUid();

    public abstract String getEmail();

    public abstract String getPhoneNumber();

    public abstract String getDisplayName();
}
