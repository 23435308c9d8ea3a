/*
 * Keeps the whole successful reply as text and looks up its "deviceUpdateInfo" object without
 * using it.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the device update response
 *
 */

public class DeviceUpdateHandler extends JsonResponseHandler {

    private String deviceUpdateJson;

    public DeviceUpdateHandler() {
    }

    @Override public void onSuccess(JSONObject json) {
        // Success is set before parsing, so a reply without "deviceUpdateInfo" only adds an error,
        // and success stays true.
        this.success = true;

        if(json != null) {
            try {
                // The text is saved before the lookup, so it is kept even when that key is
                // missing.
                deviceUpdateJson = json.toString();
                JSONObject jsonObject = json.getJSONObject("deviceUpdateInfo");

                if(jsonObject != null) {
                    // The update info is not processed further.
                }

            } catch (JSONException ex) {
                addError(new ServiceException("-1", "Error while processing JSON response.", ""));
            }
        }
    }

    @Override public void onError(ServiceResponse response) {
        success = false;
    }

    /**
     * Null until a non-null reply arrives.
     */
    public String getDeviceUpdateJson() {
        return this.deviceUpdateJson;
    }
}
