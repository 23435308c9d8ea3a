/*
 * Wraps the JSON produced by a card read and makes it serializable. The JSONObject field is
 * transient, and the custom writeObject and readObject hand it to SecureCardPlaceholder after the
 * default fields are written or read. The public string constants hold field names such as track1,
 * ksn and lastFour. CardEntryMode pairs each way of capturing a card with a key and a display
 * label.
 */
package com.paypal.merchant.sdk.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import com.paypal.merchant.sdk.domain.SecureCardPlaceholder;

import org.json.JSONObject;

/**
 * Object containing card data. It is Serializable: the card data is kept through its JSON text.
 */
public class CardReadResult implements Serializable {

    /**
     * Each mode has a key, which is not always its constant name (ENTER has the key KEY), and a
     * display label that several modes share, such as Swipe for MAGTEK and ROAM.
     */
    public enum CardEntryMode {
        SCAN("SCAN", "Scan"), ENTER("KEY", "Manual"), MAGTEK("MAGTEK", "Swipe"),
        ROAM("ROAM", "Swipe"),
        BOND_FB_SWIPE("MIURA_FB_SWIPE", "Swipe"), BOND_SWIPE("MIURA_SWIPE", "Swipe"),
        BOND_CHIP("MIURA", "Miura");

        private String key;
        private String displayName;

        public static CardEntryMode[] allValues() {
            return values().clone();
        }

        /**
         * Looks up by constant name, not by key: parse("ENTER") gives ENTER, while parse("KEY")
         * throws IllegalArgumentException.
         */
        public static CardEntryMode parse(String value) {
            return Enum.valueOf(CardEntryMode.class, value);
        }

        CardEntryMode(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }

        public String getKey() {
            return key;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    }

    public static final String STATUS = "status";
    public static final String TRACK1 = "track1";
    public static final String TRACK2 = "track2";
    public static final String TRACK3 = "track3";
    public static final String TRACK1_MASKED = "track1masked";
    public static final String TRACK2_MASKED = "track2masked";
    public static final String TRACK3_MASKED = "track3masked";
    public static final String SERIAL = "serial";
    public static final String BATCH = "batch";
    public static final String MP = "mp";
    public static final String MP_STATUS = "mpstatus";
    public static final String LRC = "lrc";
    public static final String TRACK1_PAN = "track1PAN";
    public static final String TRACK2_PAN = "track2PAN";
    public static String ksn = "ksn";
    public static final String LAST_FOUR = "lastFour";
    public static final String FIRST_FOUR = "firstFour";
    public static final String CARD_NAME = "cardName";
    public static final String EMV = "emv";
    public static final String SIGNATURE_PRESENT = "signature_present";
    public static final String PIN_PRESENT = "pin_present";
    public static final String TYPE = "type";
    private transient JSONObject json;

    public CardReadResult(JSONObject json) {
        this.json = json;
    }

    /**
     * Writes the non-transient fields first and the JSON after them, so readObject must read them
     * back in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        SecureCardPlaceholder.writeSecureData(out, json);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Restores the transient JSON field, which default deserialization leaves null.
        json = SecureCardPlaceholder.readSecureData(in);
    }
}
