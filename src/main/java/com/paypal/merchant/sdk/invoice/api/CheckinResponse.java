package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

public class CheckinResponse extends JsonResponseHandler {



    /**
     * The reply body is not read. Its arrival is only logged.
     */
    @Override
    public void parse(JSONObject json) {
        SdkLog.error("PosSDK CheckInResponse", "success received for check in request");
    }
    @Override
    public void onError(final ServiceResponse serviceResponse) {
        success = false;
    }
}
