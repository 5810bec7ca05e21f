// Stand-in for firebase-auth (not served here): the sign-in methods known for an email address.
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {

    List<String> getSignInMethods();
}
