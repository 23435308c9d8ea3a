/*
 * Each constant holds the text sent for it, which differs from its name: CHECKIN sends "tab" and
 * CREDITCARD sends "card".
 */
package com.paypal.merchant.sdk.domain;

/**
 * How an invoice is paid; getMethod gives the payment type sent to the server.
 */
public enum PaymentMethod {
    CASH("cash"),
    CHECK("check"),
    CHECKIN("tab"),
    CREDITCARD("card");

    private final String method;

    PaymentMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
