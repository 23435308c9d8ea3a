/*
 * Holds one card's data from a read, built through the nested Builder, since the constructor and
 * setters are private. Only the last four digits, bin, expiry, token, holder name, raw number,
 * secure JSON and encryption mode come from the builder. The secure JSON is kept transient and
 * written and read by hand in writeObject and readObject, because JSONObject is not serializable.
 * copy makes a partial duplicate with a deep copy of the secure JSON.
 */
package com.paypal.merchant.sdk.core;

import com.paypal.merchant.sdk.domain.Constants;
import com.paypal.merchant.sdk.domain.SecureCardPlaceholder;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import org.json.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Generic Secure Credit Card Implementation. It is Serializable, so a transaction record that keeps
 * it can be serialized: the secure data is kept through its JSON text.
 */
public class SecureCreditCardImpl implements SecureCreditCard, Serializable {
    private String rawCardNumber;
    private String cardHolderLastName;
    private String cardHolderFirstName;

    protected String expiryDate;

    /**
     * Card CVV Number
     */
    protected String cvvNumber;

    /**
     * The credit card bin
     */
    protected String bin;

    protected String lastFourDigits;

    protected Constants.CardBrand cardBrand;
    protected Constants.CardSecurityType securityType;
    protected String cardToken;

    /**
     * The card entry mode. The field keeps its name, which serialized transaction records carry and
     * the computed serialVersionUID depends on.
     */
    private CardReadResult.CardEntryMode pendingCallback;
    private String cardNumberAlias;
    /**
     * Transient because JSONObject is not serializable; writeObject and readObject carry it
     * instead.
     */
    private transient JSONObject secureData;
    /**
     * The Encrypted default lasts only until build, which always overwrites it with the builder's
     * value, and that value is null if setEncryptionMode was never called.
     */
    private EncryptionMode encryptionMode = EncryptionMode.Encrypted;

    /**
     * Private, so cards come only from the Builder and copy.
     */
    private SecureCreditCardImpl(String lastFourDigits, String cvvNumber) {
        this.lastFourDigits = lastFourDigits;
        this.cvvNumber = cvvNumber;
    }

    private void setBin(String bin) {
        this.bin = bin;
    }

    private void setCvvNumber(String cvvNumber) {
        this.cvvNumber = cvvNumber;
    }

    private void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    private void setCardBrand(Constants.CardBrand cardBrand) {
        this.cardBrand = cardBrand;
    }

    private void setSecurityType(Constants.CardSecurityType securityType) {
        this.securityType = securityType;
    }

    private void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    private void setCardEntryMode(CardReadResult.CardEntryMode cardEntryMode) {
        this.pendingCallback = cardEntryMode;
    }

    private void setCardHolderName(String firstName, String lastName) {
        this.cardHolderFirstName = firstName;
        this.cardHolderLastName = lastName;
    }

    private void setSecureData(JSONObject secureData) {
        this.secureData = secureData;
    }

    private void setEncryptionMode(EncryptionMode encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    private void setRawCardNumber(String rawCardNumber) {
        this.rawCardNumber = rawCardNumber;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written after the default fields; readObject reads in the same order, and the two must
        // stay in step.
        SecureCardPlaceholder.writeSecureData(out, secureData);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        secureData = SecureCardPlaceholder.readSecureData(in);
    }

    /**
     * Collects values and applies them in build. Card brand, security type and entry mode have no
     * builder setter, so they stay null on built cards.
     */
    public static class Builder {

        private String firstName;
        private String lastName;
        private String expiryDate;
        private String cardToken;
        private String lastFourDigits;
        private String bin;
        private JSONObject secureData;
        private String rawCardNumber;
        private EncryptionMode encryptionMode;

        public Builder setLastFourDigits(String lastFourDigits) {
            this.lastFourDigits = lastFourDigits;
            return this;
        }

        public Builder setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
            return this;
        }

        public Builder setBin(String bin) {
            this.bin = bin;
            return this;
        }

        public Builder setCardToken(String cardToken) {
            this.cardToken = cardToken;
            return this;
        }

        public Builder setSecureData(JSONObject secureData) {
            this.secureData = secureData;
            return this;
        }

        public Builder setRawCardNumber(String rawCardNumber) {
            this.rawCardNumber = rawCardNumber;
            return this;
        }

        public Builder setCardHolderName(String firstName, String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
            return this;
        }

        public Builder setEncryptionMode(EncryptionMode encryptionMode) {
            this.encryptionMode = encryptionMode;
            return this;
        }

        public SecureCreditCardImpl build() {
            // A swiped card has no CVV.
            SecureCreditCardImpl secureCreditCard = new SecureCreditCardImpl(lastFourDigits,null);
            secureCreditCard.setBin(bin);
            secureCreditCard.setExpiryDate(expiryDate);
            secureCreditCard.setCardToken(cardToken);
            secureCreditCard.setCardHolderName(firstName, lastName);
            secureCreditCard.setSecureData(secureData);
            secureCreditCard.setRawCardNumber(rawCardNumber);
            secureCreditCard.setEncryptionMode(encryptionMode);

            return secureCreditCard;
        }
    }

    @Override
    public SecureCreditCard copy() {
        SecureCreditCardImpl card = null;
        final String holdersFirstName = this.cardHolderFirstName;
        final String holdersLastName = this.cardHolderLastName;
        final String lastFourDigits = this.lastFourDigits;
        final String bin = this.bin;
        final String cvvNumber = this.cvvNumber;
        JSONObject secureData = null;
        try {
            // The deep copy goes through the JSON text, so the new card doesn't share the
            // original's JSONObject. A null secureData throws here and leaves card null.
            secureData = new JSONObject(this.secureData.toString());
            // Only name, last four digits, bin, CVV and secure data are carried over; expiry date,
            // token, raw number, encryption mode and entry mode are left at their defaults.
            card = new SecureCreditCardImpl(lastFourDigits, cvvNumber);
            card.cardHolderFirstName = holdersFirstName;
            card.cardHolderLastName = holdersLastName;
            card.bin = bin;
            card.secureData = secureData;
        } catch (Exception e) {
            // Returns null when the secure data can't be copied.
        } finally {
            // The return sits in finally, so it gives the card as far as it was built: null if the
            // copy failed before the constructor ran.
            return card;
        }
    }

    @Override
    public String getCardHoldersName() {
        // Joins the two names with one space; a missing part shows as the text "null", so first
        // name Ann with no last name gives "Ann null".
        return cardHolderFirstName + " " + cardHolderLastName;
    }

    /**
     * Gets the last four digits of the credit card
     *
     * @return lastFourDigits of the card
     */
    @Override
    public String getLastFourDigits() {
        return lastFourDigits;
    }

    /**
     * Give the CVV number
     *
     * @return CVV number in string format
     */
    @Override
    public String getCVVNumber() {
        return cvvNumber;
    }

    /**
     * Gets expiry date
     *
     * @return expiry date
     */
    @Override
    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * Returns the secure data of the card.
     */
    @Override
    public JSONObject getSecureData() {
        return secureData;
    }

    @Override
    public String getRawCardNumber() {
        return rawCardNumber;
    }

    /**
     * Returns the encryption mode of the payload
     */
    @Override
    public EncryptionMode getEncryptionMode() {
        return encryptionMode;
    }
}
