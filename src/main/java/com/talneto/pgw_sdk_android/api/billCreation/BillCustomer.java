/*
 * Immutable customer part of a bill-creation request, pairing a name with a customer id;
 * CreateOrder combines it with an Order.
 */
package com.talneto.pgw_sdk_android.api.billCreation;

public class BillCustomer {

    private String name;
    private String customerid;

    public BillCustomer(String name, String customerid){
        this.name = name;
        this.customerid = customerid;
    }

    public String getName(){
        return name;
    }

    public String getCustomerid(){
        return customerid;
    }


}
