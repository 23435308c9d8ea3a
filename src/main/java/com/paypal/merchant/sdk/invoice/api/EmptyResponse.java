package com.paypal.merchant.sdk.invoice.api;

import org.json.JSONObject;

import com.paypal.merchant.sdk.service.ServiceResponse;

/**
 * Class processes an empty response.
 * 
 */
public class EmptyResponse extends JsonResponseHandler {

    public EmptyResponse() {
    }

    /**
     * The body is ignored, and this handler never sets success to true itself.
     */
    @Override
    public void parse(JSONObject json) {
    }

    @Override
    public void onError(ServiceResponse response) {
        success = false;
    }

}
