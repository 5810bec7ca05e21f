/*
 * Innermost Gson model in the chain _3DsecureID, AuthenticationRedirect, Simple, holding
 * htmlBodyContent, which stays null when the reply omits it.
 */
package com.talneto.pgw_sdk_android.api.cardQuery;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Simple {

    @SerializedName("htmlBodyContent")
    @Expose
    private String htmlBodyContent;


    public String getHtmlBodyContent() {
        return htmlBodyContent;
    }

    public void setHtmlBodyContent(String htmlBodyContent) {
        this.htmlBodyContent = htmlBodyContent;
    }

}
