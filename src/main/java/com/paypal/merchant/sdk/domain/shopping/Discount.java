/*
 * Mutable: the value and the type can both change after creation, and Type decides how the text
 * value is read.
 */
package com.paypal.merchant.sdk.domain.shopping;

/**
 * A discount on an invoice: a percentage off or a fixed amount off the total. The value is kept
 * as text.
 */
public interface Discount {

    String getValue();

    void setValue(String value);

    Type getType();

    void setType(Type type);

    public static enum Type {
        PercentOff,
        TotalOff
    }
}
