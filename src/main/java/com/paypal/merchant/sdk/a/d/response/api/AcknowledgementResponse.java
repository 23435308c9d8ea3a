package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

/**
 * This class is responsible for handling a response whose body needs no parsing.
 */
public class AcknowledgementResponse extends JsonResponseHandler {

    @Override
    public void onSuccess(JSONObject root) {
        // The body is ignored; success depends only on which callback ran.
        this.success = true;
    }

    @Override
    public void onError(ServiceResponse serviceResponse) {
        this.success = false;
    }
}
