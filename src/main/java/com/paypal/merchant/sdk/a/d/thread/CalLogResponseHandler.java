/*
 * Records the outcome of a CAL log post: onSuccess sets the inherited success flag true for any
 * JSON response, and onError sets it false. getEvents returns the batch passed in, the same list
 * reference.
 */
package com.paypal.merchant.sdk.a.d.thread;

import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.a.d.response.api.JsonResponseHandler;

import java.util.List;

import org.json.JSONObject;

public class CalLogResponseHandler extends JsonResponseHandler {

    private List<CalMessage> events;

    public CalLogResponseHandler(List<CalMessage> events) {
        this.events = events;
    }

    @Override
    public void onSuccess(JSONObject response) {
        success = true;
    }

    @Override
    public void onError(ServiceResponse response) {
        success = false;
    }

    public List<CalMessage> getEvents() {
        return events;
    }

}
