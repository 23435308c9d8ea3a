/*
 * Reports whether the refund check succeeded and whether the reply's status marks the transaction
 * eligible.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

public class CheckRefundEligibilityResponse extends JsonResponseHandler {

    private Boolean eligible = false;

    public Boolean isEligible() { return eligible; }

    @Override
    public void parse(JSONObject json){
        // The match is case-sensitive: "ELIGIBLE" gives true, while "eligible" or a missing status
        // (optString returns "") gives false.
        this.eligible = (json.optString("status").equals("ELIGIBLE"));
        this.success = true;
    }

    @Override
    public void onError(final ServiceResponse serviceResponse) {
        success = false;
        eligible = false;
    }

}
