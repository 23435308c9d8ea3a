package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

public class CheckinResponse extends JsonResponseHandler {



    /**
     * The reply body is not read: its arrival with an ack of Success is the check-in.
     */
    @Override
    public void parse(JSONObject json) {
        SdkLog.error("PosSDK CheckInResponse", "success received for check in request");
        success = true;
    }
    @Override
    public void onError(final ServiceResponse serviceResponse) {
        success = false;
    }
}
