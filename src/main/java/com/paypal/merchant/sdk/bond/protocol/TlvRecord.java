/*
 * Holds a name and a raw byte payload as a plain mutable pair, with no parsing or checking of
 * either.
 */
package com.paypal.merchant.sdk.bond.protocol;

public class TlvRecord {

    private String name;
    private byte[] payload;

    public String getName() { return name; }
    public void setName(String value) { name = value; }

    public byte[] getPayload() {
        return payload;
    }
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

}
