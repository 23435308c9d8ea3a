/*
 * Reads the payment reply's required response code and transaction handle, plus an optional
 * transaction number and auth code. A reply lacking a required field adds a ServiceException and
 * marks the call failed.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TakePaymentResponse extends JsonResponseHandler {

    /**
     * Empty strings until a parse sets them.
     */
    private String txnNum = "";
    private String txnHandle = "";
    private String responseCode = "";
    private String authCode = "";


    @Override
    public void parse(JSONObject json) {
        try {
            // Read in this order, so a reply with responseCode but no txnHandle updates
            // responseCode before failing.
            this.responseCode = json.getString("responseCode");
            this.txnHandle = json.getString("txnHandle");
            // optString gives an empty string when txn_num or authCode is missing.
            this.txnNum = json.optString("txn_num");
            this.authCode = json.optString("authCode");
            this.success = true;
        } catch (JSONException e) {
            success = false;
            addError(new ServiceException("-1", "Error parsing JSON success response from Figserv MTP", null));
            SdkLog.error("PPHSDK", "Error parsing JSON success response from Figserv MTP");
        }
    }

    @Override
    public void onError(final ServiceResponse serviceResponse) {
        success = false;
    }

    public String getTxnNum(){
        return this.txnNum;
    }

    public String getTxnHandle(){
        return this.txnHandle;
    }

    public String getResponseCode(){
        return this.responseCode;
    }

    public String getAuthCode(){
        return this.authCode;
    }
}
