/*
 * Holds a checkout endpoint address: getUrl returns url only once it is non-null and otherwise
 * throws IllegalStateException, while getName always returns null.
 */
package com.talneto.pgw_sdk_android.api;

public class CheckoutEndpoint {
    private final String BASE_URL = "https://api-test.payments.example/";
    private String url;

    public CheckoutEndpoint(){
    }

    public String getUrl(){
        if ( url != null )
            return url;
        throw new IllegalStateException( "Illegal URL." );
    }

    public String getName(){
        return null;
    }
}
