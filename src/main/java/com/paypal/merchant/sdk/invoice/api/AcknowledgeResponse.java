/*
 * Treats any parsed reply as an acknowledgement without reading its content. onError marks the
 * call failed, so success is the only result.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

public class AcknowledgeResponse extends JsonResponseHandler {
    @Override
    public void parse(JSONObject json){
        this.success = true;
    }

    @Override
    public void onError(final ServiceResponse serviceResponse) {
        success = false;
    }


}
