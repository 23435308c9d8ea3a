/*
 * Parses a merchant status reply into a LimitsConfig that holds the status, the allowed payment
 * types as scopes, and optional card charge limits. After the parse step, success is set true
 * whatever the step's outcome. getMerchantStatus can therefore return a config with only some
 * values set.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.impl.data.LimitsConfig;
import com.paypal.merchant.sdk.service.ServiceResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for handling a Status response
 */
public class MerchantStatusResponse extends JsonResponseHandler {

    private LimitsConfig merchantStatus;

    /* (non-Javadoc)
     * @see JsonResponseHandler#onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject root) {
        try {
            this.merchantStatus = new LimitsConfig();
            // If status is missing, the catch is taken at once and the new config is left empty.
            this.merchantStatus.setStatus(root.getString("status"));
            List<String> scopes = new ArrayList<String>();
            JSONArray paymentTypes = root.getJSONArray("paymentTypes");
            // i <= length - 1 runs the same as i < length; an empty array gives an empty scope
            // list.
            for (int i = 0; i <= paymentTypes.length() - 1; i++) {
                scopes.add(paymentTypes.getString(i));
            }
            this.merchantStatus.setScopes(scopes);

            // cardSettings is optional, and without it no charge limits are set.
            JSONObject cardSettings = root.optJSONObject("cardSettings");
            if (cardSettings != null) {
                // null when the setting is absent
                String minimum = cardSettings.optString("minimum", null);
                String maximum = cardSettings.optString("maximum", null);
                String signatureRequiredAbove = cardSettings.optString("signatureRequiredAbove", null);
                if (minimum != null) {
                    // Limits are parsed from their text as BigDecimal, so "10.00" keeps its scale.
                    // A non-numeric string throws NumberFormatException.
                    this.merchantStatus.setMinCardCharge(new BigDecimal(minimum));
                }

                if (maximum != null) {
                    this.merchantStatus.setMaxCardCharge(new BigDecimal(maximum));
                }

                if (signatureRequiredAbove != null) {
                    this.merchantStatus.setSignatureRequiredAbove(new BigDecimal(signatureRequiredAbove));
                }
            }

        } catch (JSONException e) {
            SdkLog.error("PPHSDK",
                         "Encountered exception while parsing merchant status JSON response.");
        }

        // Reached after a normal parse and after a JSONException alike, so success is true in both
        // cases.
        this.success = true;
    }


    /* (non-Javadoc)
     * @see JsonResponseHandler#onError(com.paypal.merchant.sdk.service.ServiceResponse)
     */
    @Override
    public void onError(ServiceResponse serviceResponse) {

        this.success = false;
    }

    /**
     * Null until onSuccess has run.
     */
    public LimitsConfig getMerchantStatus() {
        return this.merchantStatus;
    }
}
