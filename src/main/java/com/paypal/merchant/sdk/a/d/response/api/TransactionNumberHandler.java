/*
 * Reads the "txn_num" value of a reply into txnNum.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

public class TransactionNumberHandler extends JsonResponseHandler {
  private String txnNum = "";

  @Override public void onSuccess(JSONObject json) {
    // optString gives "" when the key is absent, so a reply without it still succeeds with an
    // empty number.
    txnNum = json.optString("txn_num");
    success = true;
  }

  @Override public void onError(ServiceResponse response) {
    success = false;
  }

  public String getTxnNum() {
    return txnNum;
  }

}
