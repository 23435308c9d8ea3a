/*
 * Gathers EMV key material for a card reader in two ways. One constructor reads TLV records from
 * the reader, decodes each payload as UTF-8 and keeps selected files, found by name, in fields
 * that getKeyValue returns. The other parses a JSON object into a list of TLV records for getKeys.
 * Each instance fills only one of these: the list constructor leaves the keys list null, and the
 * JSON constructor leaves the named values null.
 */
package com.paypal.merchant.sdk.impl.data;

import com.paypal.merchant.sdk.bond.protocol.TlvRecord;
import com.paypal.merchant.sdk.currency.SdkLog;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Base64;

public class EmvKeysTransport {

    private static final String TAG                    = "EMVEncryptionKeysTransport";

    public static final String  INIT_KSN               = "init_KSN";
    public static final String  DUKPT_CHANNEL          = "dukptChannel";
    public static final String  SIGNED_KEY_LOADING_CERT
                                                           = "signedKeyLoadingCert";
    public static final String  SIGNED_TERMINAL_CERT   = "signedTerminalCert";
    public static final String  SIGNED_PRODUCT_SIGNING_CERT
                                                           = "signedProductSigningCert";

    private ArrayList<TlvRecord> keys;
    private String              initKsn;
    private String              prodSigningCert;
    private String              terminalCert;
    private String              keyLoadingCert;

    /**
     * Records are read only when readRecords is true; otherwise every field stays null. This
     * constructor never assigns keys, so getKeys returns null.
     */
    public EmvKeysTransport(ArrayList<TlvRecord> keys, boolean readRecords) {

        if (readRecords) {
            // keys must be non-null whenever readRecords is true.
            for (TlvRecord record : keys) {
                SdkLog.debugLocal(TAG, "Adding key: " + record);
                String name = record.getName();
                String value = EncodingUtils.getString(record.getPayload(),
                        "UTF-8");

                // strip a single trailing newline
                if (value.endsWith("\n")) {
                    SdkLog.debugLocal(TAG, "Has new line : " + name);
                    if (value.length() > 0) {
                        if (value.charAt(value.length() - 1) == '\n') {
                            value = value.substring(0, value.length() - 1);
                        }
                    }
                }

                // Matching is exact on the record's name. Names not listed are ignored, and a
                // later record with the same name overwrites an earlier one.
                if (name.equals("suggested-iksn.txt")) {
                    this.initKsn = value;
                } else if (name.equals("prod-sign.crt")) {
                    this.prodSigningCert = value;
                } else if (name.equals("terminal.crt")) {
                    this.terminalCert = value;
                } else if (name.equals("temp-keyload.crt")) {
                    this.keyLoadingCert = value;
                }
            }
        }
    }

    public EmvKeysTransport(JSONObject keysJson) {
        this.keys = new ArrayList<TlvRecord>();

        // Entries become records in call order, and missing ones are skipped. The first two are
        // Base64 content and the rest are plain text encoded as UTF-8 bytes.
        loadKey(keysJson, "encryptedTmk", true);
        loadKey(keysJson, "tmkSignature", true);
        loadKey(keysJson, "encryptedIdek", false);
        loadKey(keysJson, "signedHsmPub", false);
        loadKey(keysJson, "sredInitKSN", false);
        loadKey(keysJson, "pinInitKSN", false);
    }

    // a missing or malformed entry is logged and skipped
    private void loadKey(JSONObject records, String key, boolean base64) {
        try {
            JSONObject entry = records.getJSONObject(key);
            String content = entry.getString("content");
            String filename = entry.getString("filename");
            TlvRecord record = new TlvRecord();

            // The record takes its name from the entry's filename, not from the JSON key.
            record.setName(filename);
            byte[] data = null;
            if (base64) {
                data = Base64.decode(content, Base64.DEFAULT);
            } else {
                data = EncodingUtils.getBytes(content, "UTF-8");
            }

            record.setPayload(data);
            this.keys.add(record);
        } catch (JSONException exc) {
            SdkLog.error("PPHSDK", exc.getMessage());
        }
    }

    public ArrayList<TlvRecord> getKeys() {
        return this.keys;
    }

    /**
     * Returns null for a name it does not know. The DUKPT_CHANNEL result is a fixed string, while
     * the other names return values set by the TLV-record constructor. key must be non-null.
     */
    public String getKeyValue(String key) {
        String result = null;
        if (key.equals(INIT_KSN)) {
            result = this.initKsn;
        } else if (key.equals(DUKPT_CHANNEL)) {
            result = "MIURA";
        } else if (key.equals(EmvKeysTransport.SIGNED_KEY_LOADING_CERT)) {
            result = this.keyLoadingCert;
        } else if (key.equals(EmvKeysTransport.SIGNED_TERMINAL_CERT)) {
            result = this.terminalCert;
        } else if (key.equals(EmvKeysTransport.SIGNED_PRODUCT_SIGNING_CERT)) {
            result = this.prodSigningCert;
        }
        return result;
    }

}
