package com.paypal.merchant.sdk.domain;

import org.json.JSONObject;

/**
 * Secure credit card
 */
public interface SecureCreditCard {

    /**
     * The cardholder's name
     *
     */
    String getCardHoldersName();

    /**
     * The last 4 digits of the card.
     */
    String getLastFourDigits();

    /**
     * The CVV Number as String.
     */
    String getCVVNumber();

    /**
     * The expiration of the cardholder's card.
     */
    String getExpiryDate();

    /**
     * The encryption mode this payment was created with
     *
     */
    EncryptionMode getEncryptionMode();

    /**
     * The card number of the card
     */
    String getRawCardNumber();

    /**
     * The JSON representation of the card
     */
    JSONObject getSecureData();

    /**
     * Used to create a copy of the secure credit card
     * @return A copy of the secure credit card
     */
    SecureCreditCard copy();

    /**
     * SecureCardPlaceholder starts with Encrypted and has no setter for it, so it always reports
     * Encrypted.
     */
    public static enum EncryptionMode {
        Encrypted,
        UnEncrypted;
    }
}
