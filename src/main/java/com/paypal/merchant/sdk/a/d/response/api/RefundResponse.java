/*
 * Reads the refund id from a successful refund reply; success is true only when the id key is
 * present.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for handling a Refund response.
 */
public class RefundResponse extends JsonResponseHandler {

    private String refundId;

    /* (non-Javadoc)
     * @see JsonResponseHandler#onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject root) {
        try {
            // A missing id throws JSONException and leaves refundId unset.
            this.refundId = root.getString("id");
            this.success = true;
        } catch (JSONException e) {
            this.success = false;
            SdkLog.error("PPHSDK", "Error parsing JSON success response from Here RefundRequest");
        }
    }

    /* (non-Javadoc)
     * @see JsonResponseHandler#onError(com.paypal.merchant.sdk.service.ServiceResponse)
     */
    @Override
    public void onError(ServiceResponse serviceResponse) {
        // No error is recorded for an error reply; only the flag changes.
        this.success = false;
    }

    /**
     * Null unless onSuccess read an id.
     */
    public String getRefundId() {
        return this.refundId;
    }
}
