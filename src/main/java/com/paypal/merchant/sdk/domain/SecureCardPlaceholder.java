/*
 * Holds one card's details as plain fields, alongside a JSONObject of reader data that
 * getSecureData hands out. The no-argument constructor seeds that object with placeholder entries.
 * The track, setMagnePrintData, swiper name and key serial setters then overwrite those entries,
 * while the other interface getters read only the plain fields. Custom writeObject and readObject
 * carry the JSON as text through two public static helpers that take the stream and the object as
 * arguments. copy wraps the same JSONObject in a new placeholder.
 */
package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.core.CardReadResult;
import com.paypal.merchant.sdk.currency.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Each setter keeps its value in a field and also writes it into mSecureData under a fixed key.
 * JSON errors are swallowed, so a failed put leaves the previous entry. It is Serializable, so a
 * transaction record that keeps it can be serialized: the JSONObject is kept through its text.
 */
public class SecureCardPlaceholder implements SecureCreditCard, Serializable {

    private final String LOG_TAG_EX = "PPHSDK_Exception";
    /**
     * Marked transient because org.json's JSONObject is not Serializable. writeObject and
     * readObject carry it as its JSON text instead.
     */
    private transient JSONObject mSecureData;
    private String mZipCode;
    private String mRawCardNumber;
    private String mCVVNumber;
    private String mExpiryDate;
    private String mLastFourDigits;
    private String mFirstFourDigits;
    private String mFirstName;
    private String mLastName;
    private String mCardIssuingBank;
    /**
     * Starts as Encrypted, and no method in this class assigns it.
     */
    private EncryptionMode mEncryptionMode = EncryptionMode.Encrypted;
    private Constants.CardBrand mCardBrand;
    private Constants.CardSecurityType mCardSecurityType;
    private CardReadResult.CardEntryMode mCardReaderType;
    private String mTrack1Data;
    private String mTrack2Data;
    private String mTrack3Data;
    private String mTrack1Mask;
    private String mTrack2Mask;
    private String mTrack3Mask;
    private String mMPData;
    private String mMPStatus;
    private String mKSN;
    private String mOEMName;

    /**
     * Seeds six keys with fixed placeholder text, so each of these keys exists before any setter
     * runs.
     */
    public SecureCardPlaceholder() {
        mSecureData = new JSONObject();
        try {
            mSecureData.put("track1", "track1");
            mSecureData.put("serial", "ksn");
            mSecureData.put("ksn", "ksn");
            mSecureData.put("type", "SwiperOEM");
            mSecureData.put("lastFour", "lastFour");
            mSecureData.put("firstFour", "firstFour");
        } catch (JSONException e) {
            SdkLog.error(LOG_TAG_EX, "Unable to instantiate SecureCardPlaceHolder due to JSON exception");
        }
    }

    /**
     * The object is kept, not copied, so later setters write into the caller's JSONObject and
     * anyone else holding it sees the changes.
     */
    public SecureCardPlaceholder(JSONObject secureData) {
        mSecureData = secureData;
    }

    public void setFirstFour(String firstFour) {
        mFirstFourDigits = firstFour;
        try {
            mSecureData.put("firstFour", firstFour);
        } catch (JSONException e) {
        }
    }

    /**
     * Only the name fields change; unlike the track setters, nothing is written to mSecureData.
     */
    public void setCardHoldersName(String firstName, String lastName) {
        mFirstName = firstName;
        mLastName = lastName;
    }

    public void setTrack1Data(String track1Data, String track1Mask) {
        mTrack1Data = track1Data;
        mTrack1Mask = track1Mask;
        try {
            // Put even when null, unlike tracks 2 and 3. org.json removes a key whose value is
            // null, so a null track 1 drops the seeded "track1" entry.
            mSecureData.put("track1", mTrack1Data);
            if (null != mTrack1Mask) {
                mSecureData.put("track1masked", mTrack1Mask);
            }
        } catch (JSONException e) {
        }
    }

    public void setTrack2Data(String track2Data, String track2Mask) {
        mTrack2Data = track2Data;
        mTrack2Mask = track2Mask;
        try {
            // Each value is written only when it is non-null, so a null argument keeps whatever
            // entry was already there. Track 3 and setMagnePrintData follow the same rule.
            if (null != mTrack2Data) {
                mSecureData.put("track2", mTrack2Data);
            }
            if (null != mTrack2Mask) {
                mSecureData.put("track2masked", mTrack2Mask);
            }
        } catch (JSONException e) {
        }
    }

    public void setTrack3Data(String track3Data, String track3Mask) {
        mTrack3Data = track3Data;
        mTrack3Mask = track3Mask;
        try {
            if (null != mTrack3Data) {
                mSecureData.put("track3", mTrack3Data);
            }
            if (null != mTrack3Mask) {
                mSecureData.put("track3masked", mTrack3Mask);
            }
        } catch (JSONException e) {
        }
    }

    public void setMagnePrintData(String mpData, String mpStatus) {
        mMPData = mpData;
        mMPStatus = mpStatus;
        try {
            if(null != mMPStatus) {
                mSecureData.put("mpstatus", mMPStatus);
            }
            if (null != mMPData){
                mSecureData.put("mp", mMPData);
            }
        } catch (JSONException e) {
        }
    }

    public void setCardSwiperName(String swiperName) {
        mOEMName = swiperName;
        try {
            mSecureData.put("type", mOEMName);
        } catch (JSONException e) {
        }
    }

    public void setKeySerialNumber(String ksn, String nativeVersion) {
        mKSN = ksn;
        try {
            // Writes the serial number under "serial" only; the "ksn" entry seeded by the
            // constructor is left as it is.
            mSecureData.put("serial", mKSN);
        } catch (JSONException e) {
        }
    }

    public void setSecureData(JSONObject jsonObject) {
        mSecureData = jsonObject;
    }

    @Override
    public String getCardHoldersName() {
        return mFirstName + " " + mLastName;
    }

    @Override
    public String getLastFourDigits() {
        return mLastFourDigits;
    }

    @Override
    public String getCVVNumber() {
        return mCVVNumber;
    }

    @Override
    public String getExpiryDate() {
        return mExpiryDate;
    }

    @Override
    public EncryptionMode getEncryptionMode() {
        return mEncryptionMode;
    }

    @Override
    public String getRawCardNumber() {
        return mRawCardNumber;
    }

    @Override
    public JSONObject getSecureData() {
        return mSecureData;
    }

    /**
     * Default fields are written first, then the JSON text. readObject reads them back in the same
     * order, so the two methods must change together.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        writeSecureData(out, mSecureData);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mSecureData = readSecureData(in);
    }

    /** Writes a card's secure data (which may be null) as its JSON text. */
    public static void writeSecureData(ObjectOutputStream out, JSONObject secureData) throws IOException {
        // A null object is written as a null reference, which readSecureData turns back into null.
        out.writeObject(secureData == null ? null : secureData.toString());
    }

    /** Reads back secure data that writeSecureData wrote. */
    public static JSONObject readSecureData(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The cast expects the String that writeSecureData wrote. Malformed JSON text becomes an
        // InvalidObjectException, so callers see an ordinary deserialization failure.
        String text = (String) in.readObject();
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    @Override
    public SecureCreditCard copy() {
        // Without secure data there is nothing to copy, so null is returned. Otherwise the new
        // placeholder wraps this same JSONObject and carries none of the plain fields, so its
        // name, digits, CVV and expiry start unset.
        if(mSecureData == null) {
            return null;
        }
        return new SecureCardPlaceholder(mSecureData);
    }
}
