/*
 * Records only whether a JSON service call succeeded, ignoring any response body, through the
 * inherited success flag.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

public class BooleanResponseHandler extends JsonResponseHandler {
  @Override
  public void onSuccess(JSONObject responseJson) {
    success = true;
  }

  @Override
  public void onError(ServiceResponse response) {
    success = false;
  }
}
