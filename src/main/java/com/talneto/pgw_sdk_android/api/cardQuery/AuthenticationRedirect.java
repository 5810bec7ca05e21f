/*
 * Gson model for the authenticationRedirect object in a 3-D Secure card reply; its simple member
 * holds the HTML body content.
 */
package com.talneto.pgw_sdk_android.api.cardQuery;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthenticationRedirect {

    @SerializedName("simple")
    @Expose
    private Simple simple;


    public Simple getSimple() {
        return simple;
    }

    public void setSimple(Simple simple) {
        this.simple = simple;
    }

}
