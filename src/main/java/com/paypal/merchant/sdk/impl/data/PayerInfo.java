/*
 * Mutable holder for a payer's name, email and phone plus a retry counter, with a no-argument
 * constructor and plain accessors; the strings start null and retryCount starts at 0 until set.
 */
package com.paypal.merchant.sdk.impl.data;

public class PayerInfo {
    private String name;
    private String email;
    private String phone;
    private int retryCount;

    public PayerInfo() {
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
