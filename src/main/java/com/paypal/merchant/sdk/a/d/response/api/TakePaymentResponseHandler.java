/*
 * Captures the transaction number, handle, authorization code and response code from a successful
 * payment response and exposes them through getters. onError only clears success and leaves these
 * fields unchanged.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.currency.SdkLog;

import org.json.JSONObject;

public class TakePaymentResponseHandler extends JsonResponseHandler {
  private String transactionNumber;
  private String transactionHandle;
  private String authCode;
  private String responseCode;

  @Override
  public void onSuccess(JSONObject responseJson) {
    SdkLog.error("PayPalHereSDK", "take payment succeeded! response = " + responseJson);
    // optString yields an empty string for missing keys, so after a success the getters return
    // empty text rather than null. Before any success they return null.
    this.transactionNumber = responseJson.optString("transactionNumber");
    this.transactionHandle = responseJson.optString("transactionHandle");
    this.authCode = responseJson.optString("authCode");
    this.responseCode = responseJson.optString("responseCode");

    success = true;
  }

  @Override
  public void onError(ServiceResponse response) {
    success = false;
  }

  public String getTransactionNumber() {
    return transactionNumber;
  }

  public String getTransactionHandle() {
    return transactionHandle;
  }

  public String getAuthCode() {
    return authCode;
  }

  public String getResponseCode() {
    return responseCode;
  }
}
