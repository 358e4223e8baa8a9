/*
 * Stand-in for the Play billing client's purchase (billing is a service that is not rebuilt here).
 * The stand-in helper never makes one: it answers unpaid.
 */
package com.brarilor.mobile.mathforkids.utils.bill;

public class Purchase {

    private final String orderId;
    private final int purchaseState;

    public Purchase(String orderId, int purchaseState) {
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
