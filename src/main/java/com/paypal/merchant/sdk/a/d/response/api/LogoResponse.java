/*
 * Records whether a logo call succeeded by wrapping the outcome in a MerchantLogoImpl labelled
 * Success or Failure. The reply body is never read.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.core.MerchantLogoImpl;
import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

/**
 * This class is responsible for handling a Logo response.
 */
public class LogoResponse extends JsonResponseHandler {

    private MerchantLogo logo;

    /* (non-Javadoc)
     * @see JsonResponseHandler#onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject root) {
        // The JSON body is ignored, so any reply routed here counts as success.
        this.logo = new MerchantLogoImpl("Success");
        this.success = true;
    }

    /* (non-Javadoc)
     * @see JsonResponseHandler#onError(com.paypal.merchant.sdk.service.ServiceResponse)
     */
    @Override
    public void onError(ServiceResponse serviceResponse) {
        this.success = false;
        this.logo = new MerchantLogoImpl("Failure");
    }

    /**
     * Null until one of the two callbacks has run.
     */
    public MerchantLogo getLogo() {
        return this.logo;
    }
}
