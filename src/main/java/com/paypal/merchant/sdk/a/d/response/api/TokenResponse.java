/*
 * Parses an access token reply into a TokenInfo holding the token, its type and its expiry value.
 * A reply missing any of the three keys sets success false, but getToken still returns the partly
 * filled TokenInfo.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.internal.domain.TokenInfo;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for handling various access token responses.
 */
public class TokenResponse extends JsonResponseHandler {
    private TokenInfo token = null;

    /*
     *  (non-Javadoc)
     *  @see JsonResponseHandler#onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject root) {

        // Created before parsing, so it exists even when a key is missing.
        this.token = new TokenInfo();
        try {
            this.token.setAccessToken(root.getString("access_token"));
            this.token.setTokenType(root.getString("token_type"));
            // expires_in is read with getInt, so 28800 is stored as is, and a non-numeric value
            // ends parsing with success false.
            this.token.setExpiresIn(root.getInt("expires_in"));

            this.success = true;
        } catch (JSONException e) {
            this.success = false;
            SdkLog.error("PPHSDK",
                         "Error decoding the token information:  " + e.getMessage());
        }
    }

    /*
     *  (non-Javadoc)
     *  @see JsonResponseHandler#onError(com.paypal.merchant.sdk.service.ServiceResponse)
     */
    @Override
    public void onError(ServiceResponse serviceResponse) {
        // The token stays null if onSuccess never ran.
        this.success = false;

    }

    /**
     * @return the token read from the response
     */
    public TokenInfo getToken() {

        return this.token;
    }
}
