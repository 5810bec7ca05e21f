/*
 * Top-level bill-creation payload that pairs a BillCustomer with an Order; both references are
 * kept as given, and neither is checked for null.
 */
package com.talneto.pgw_sdk_android.api.billCreation;

public class CreateOrder {

    private BillCustomer customer;
    private Order order;

    public CreateOrder(BillCustomer customer, Order order){
        this.customer = customer;
        this.order = order;
    }

    public BillCustomer getCustomer(){
        return customer;
    }

    public Order getOrder(){
        return order;
    }

}
