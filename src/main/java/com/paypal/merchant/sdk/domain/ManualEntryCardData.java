/*
 * Adds setters for the hand-entered fields, and copy narrows its return type so that a copy keeps
 * those setters.
 */
package com.paypal.merchant.sdk.domain;

/**
 * Card data keyed in by hand; it is paid like any other SecureCreditCard.
 */
public interface ManualEntryCardData extends SecureCreditCard {

    void setCardHoldersName(String cardHoldersName);

    void setCVVNumber(String number);

    void setExpiryDate(String expiryDate);

    @Override
    ManualEntryCardData copy();
}
