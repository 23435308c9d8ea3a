/*
 * Takes the transaction number from the reply and marks success whether or not the number is
 * present.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

public class TxnNumberResponse extends JsonResponseHandler {

    private String txnNum="";

    @Override
    public void parse(JSONObject json){
        // A missing txn_num gives an empty string.
        this.txnNum = json.optString("txn_num");
        this.success = true;
    }

    @Override
    public void onError(final ServiceResponse serviceResponse) {
        success = false;
    }

    public String getTxnNum(){
        return this.txnNum;
    }
}
