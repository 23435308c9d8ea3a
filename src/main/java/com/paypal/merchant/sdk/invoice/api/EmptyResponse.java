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
     * The body is ignored; a reply whose ack is Success is a success.
     */
    @Override
    public void parse(JSONObject json) {
        success = true;
    }

    @Override
    public void onError(ServiceResponse response) {
        success = false;
    }

}
