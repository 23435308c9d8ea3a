/*
 * Wraps the whole reply in an EmvKeysTransport without checking any field, and marks success.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.impl.data.EmvKeysTransport;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

public class CardReaderInfoHandler extends JsonResponseHandler {

  private EmvKeysTransport cardReaderInfo;

  public CardReaderInfoHandler() {
  }

  @Override public void onSuccess(JSONObject json) {
    this.cardReaderInfo = new EmvKeysTransport(json);
    this.success = true;
  }

  @Override public void onError(ServiceResponse response) {
    success = false;
  }

  /**
   * Null until a successful reply arrives.
   */
  public EmvKeysTransport getCardReaderInfo() {
    return this.cardReaderInfo;
  }
}
