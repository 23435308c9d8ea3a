/*
 * Stores a hand-typed card number, expiry, CVV and holder's name as plain strings. The number,
 * expiry and CVV come through the constructor, while the name is set afterwards. getLastFourDigits
 * derives a suffix from the number, and copy makes a field-by-field duplicate.
 */
package com.paypal.merchant.sdk.core;

import com.paypal.merchant.sdk.domain.ManualEntryCardData;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Holds card data that was typed in by hand. It is always reported as UnEncrypted, and
 * getSecureData returns null. It is Serializable, so a transaction record that keeps it can be
 * serialized.
 */
public class ManualEntryCardDataImpl implements ManualEntryCardData, Serializable {
    private String rawCardNumber;
    private String expiryDate;
    private String cardHoldersName;
    private String cvvNumber;
    /**
     * Static, so it is not part of the serialized form and is the same for every instance.
     */
    private static final SecureCreditCard.EncryptionMode ENCRYPTION_MODE = SecureCreditCard.EncryptionMode.UnEncrypted;

    public ManualEntryCardDataImpl(String rawCardNumber, String expiryDate, String cvvNumber) {
        this.rawCardNumber = rawCardNumber;
        this.expiryDate = expiryDate;
        this.cvvNumber = cvvNumber;
    }

    @Override
    public String getCardHoldersName() {
        return cardHoldersName;
    }

    @Override
    public void setCardHoldersName(String cardHoldersName) {
        this.cardHoldersName = cardHoldersName;
    }

    @Override
    public String getLastFourDigits() {
        String result = null;
        // A number shorter than four characters yields null, and a null number throws here. For
        // "4111111111111111" the result is the last four characters, "1111".
        if (rawCardNumber.length() >= 4) {
            result = rawCardNumber.substring(rawCardNumber.length()-4);
        }
        return result;
    }

    @Override
    public String getCVVNumber() {
        return cvvNumber;
    }

    @Override
    public void setCVVNumber(String number) {
        cvvNumber = number;
    }

    @Override
    public String getExpiryDate() {
        return expiryDate;
    }

    @Override
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    @Override
    public JSONObject getSecureData() {
        // Manually entered data is unencrypted, so there is no secure data.
        return null;
    }

    @Override
    public SecureCreditCard.EncryptionMode getEncryptionMode() {
        return ENCRYPTION_MODE;
    }

    @Override
    public String getRawCardNumber() {
        return rawCardNumber;
    }

    @Override
    public ManualEntryCardData copy() {
        // Strings are immutable, so sharing them with the copy is enough to keep the two
        // independent.
        ManualEntryCardDataImpl result = new ManualEntryCardDataImpl(rawCardNumber, expiryDate, cvvNumber);
        result.cardHoldersName = cardHoldersName;
        return result;
    }
}
