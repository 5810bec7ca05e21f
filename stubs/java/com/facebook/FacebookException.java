// Stand-in for the Facebook SDK's sign-in (a sign-in service, not had here).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
