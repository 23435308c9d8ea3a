/*
 * Turns a token-service reply into a TokenInfo holding the access token, refresh token, token type
 * and expiry value, and records success in the inherited flag.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.internal.domain.TokenInfo;
import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.currency.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the access token response.
 */
public class AccessTokenHandler extends JsonResponseHandler {

  private TokenInfo tokenInfo = null;

  /**
   * All four keys are required: the first missing or mistyped one throws JSONException, so success
   * becomes false while the TokenInfo created first stays, partly filled, for getTokenInfo.
   */
  @Override public void onSuccess(JSONObject json) {
    tokenInfo = new TokenInfo();
    try {
      tokenInfo.setAccessToken(json.getString("access_token"));
      tokenInfo.setRefreshToken(json.getString("refresh_token"));
      tokenInfo.setTokenType(json.getString("token_type"));
      tokenInfo.setExpiresIn(json.getInt("expires_in"));
      success = true;
    } catch (JSONException e) {
      success = false;
      SdkLog.error("PPHSDK", "Error decoding the token information:  " +
          e.getMessage());
    }
  }

  @Override public void onError(ServiceResponse response) {
    success = false;
  }

  /**
   * Null until a reply reaches onSuccess, and still null after an error reply.
   */
  public TokenInfo getTokenInfo() {
    return tokenInfo;
  }
}
