// Stand-in for firebase-auth (not served here): no user is ever signed in, and every sign-in
// completes with a FirebaseAuthException through the Task API.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Null: no sign-in can succeed here. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(notAvailable(credential.getProvider()));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.forException(notAvailable("password"));
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        return Tasks.forException(notAvailable("password"));
    }

    static FirebaseAuthException notAvailable(String provider) {
        return new FirebaseAuthException("ERROR_OPERATION_NOT_ALLOWED",
                "Firebase sign-in (" + provider + ") is not available in this build");
    }
}
