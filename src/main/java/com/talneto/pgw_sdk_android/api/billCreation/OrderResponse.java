/*
 * Reply to a bill-creation request that keeps amount and service id as raw strings and converts
 * them to numbers only when they are read.
 */
package com.talneto.pgw_sdk_android.api.billCreation;

public class OrderResponse {

    private String reference;
    private String amount;
    private String serviceId;
    private boolean status;
    private String orderRef;
    private String channel;
    private String remarks;
    private String systemCode;
    private float formatedAmount;



    /**
     * Leaves every field at its default, so both numeric getters return 0 until values are filled
     * in.
     */
    public OrderResponse(){}

    public OrderResponse(String reference, String amount, String serviceId, boolean status, String orderRef, String channel, String remarks, String systemCode){
        this.reference = reference;
        this.amount = amount;
        this.serviceId = serviceId;
        this.status = status;
        this.orderRef = orderRef;
        this.channel = channel;
        this.remarks = remarks;
        this.systemCode = systemCode;
    }

    public String getReference(){
        return reference;
    }

    /**
     * Parses the stored text on each call and caches the result in formatedAmount. For example,
     * "12.50" gives 12.5, while null, "" or "abc" gives 0, and "abc" also prints the stack trace.
     */
    public float getAmount(){
        if(amount!=null && !amount.equals(""))
        {
            try{
                formatedAmount = Float.parseFloat(amount);
            }
            catch (Exception e) {
                formatedAmount = 0;
                e.printStackTrace();
            }
        }
        else
            formatedAmount = 0;

        return formatedAmount;
    }

    /**
     * Null or empty text gives 0, but other non-numeric text such as "12a" throws
     * NumberFormatException to the caller.
     */
    public long getServiceId(){
        if(serviceId!=null && !serviceId.equals(""))
            return Long.parseLong(serviceId);
        else
            return 0;
    }

    public boolean isStatus(){
        return status;
    }

    public String getOrderRef(){
        return orderRef;
    }

    public String getChannel(){
        return channel;
    }

    public String getRemarks(){
        return remarks;
    }

    public String getSystemCode(){
        return systemCode;
    }

}
