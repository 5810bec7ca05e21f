// Stand-in for firebase-auth (not served here): a phone credential holding the SMS code typed in.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {

    private final String smsCode;

    PhoneAuthCredential(String smsCode) {
        super(PhoneAuthProvider.PROVIDER_ID);
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
