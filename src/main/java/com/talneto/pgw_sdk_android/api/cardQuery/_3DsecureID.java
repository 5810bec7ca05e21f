/*
 * Gson model for the 3-D Secure part of a card-query reply, holding a summary status, an xid and
 * the redirect data. Reaching the HTML goes through
 * getAuthenticationRedirect().getSimple().getHtmlBodyContent(). Any level in that chain is null
 * when the reply leaves that object out, so callers must check each step.
 */
package com.talneto.pgw_sdk_android.api.cardQuery;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class _3DsecureID {

    @SerializedName("authenticationRedirect")
    @Expose
    private AuthenticationRedirect authenticationRedirect;
    @SerializedName("summaryStatus")
    @Expose
    private String summaryStatus;
    @SerializedName("xid")
    @Expose
    private String xid;


    public AuthenticationRedirect getAuthenticationRedirect() {
        return authenticationRedirect;
    }

    public void setAuthenticationRedirect(AuthenticationRedirect authenticationRedirect) {
        this.authenticationRedirect = authenticationRedirect;
    }

    public String getSummaryStatus() {
        return summaryStatus;
    }

    public void setSummaryStatus(String summaryStatus) {
        this.summaryStatus = summaryStatus;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

}
