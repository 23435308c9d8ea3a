/*
 * Records only the outcome of the call: parse sets the inherited success flag true for any
 * response it is given, and onError sets it false. getEvents returns the batch passed in
 * unchanged.
 */
package com.paypal.merchant.sdk.a.d.thread;

import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.invoice.api.JsonResponseHandler;

import java.util.List;

import org.json.JSONObject;

public class CalAddEventResponseHandler extends JsonResponseHandler {

    private List<CalMessage> events;

    public CalAddEventResponseHandler(List<CalMessage> events) {
        this.events = events;
    }

    @Override
    public void parse(JSONObject response) {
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
