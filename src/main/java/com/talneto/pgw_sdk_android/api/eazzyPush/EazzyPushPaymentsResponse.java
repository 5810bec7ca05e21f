/*
 * Reply to a push payment request carrying a transaction reference, result code and status, plus
 * separate code, error and message fields.
 */
package com.talneto.pgw_sdk_android.api.eazzyPush;

import com.google.gson.annotations.Expose;

public class EazzyPushPaymentsResponse {

    @Expose
    private String transactionRef;
    @Expose
    private String resultCode;
    @Expose
    private String status;
    @Expose
    private String code;
    @Expose
    private String error;
    @Expose
    private String message;


    /**
     * All six values are positional Strings, so a swapped argument still compiles; note that the
     * getters are spelled gettransactionRef and getresultCode.
     */
    public EazzyPushPaymentsResponse(String transactionRef, String resultCode, String status, String code, String error, String message){
        this.transactionRef = transactionRef;
        this.resultCode = resultCode;
        this.status = status;
        this.code = code;
        this.error = error;
        this.message = message;
    }

    public String gettransactionRef(){
        return transactionRef;
    }

    public String getresultCode(){
        return resultCode;
    }

    public String getStatus(){
        return status;
    }

    public String getCode(){
        return code;
    }

    public String getError(){
        return error;
    }

    public String getMessage() {
        return message;
    }
}
