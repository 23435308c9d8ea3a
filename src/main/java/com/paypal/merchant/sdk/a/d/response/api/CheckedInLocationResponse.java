/*
 * Turns a successful checked-in location JSON reply into a CheckedInMerchantLocationImpl that
 * getLocation returns. Success or a parse error is recorded through the inherited success flag and
 * error list.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.core.CheckedInMerchantLocationImpl;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for handling a CheckedIn Location Response.
 */
public class CheckedInLocationResponse extends JsonResponseHandler {
    /**
     * Stays null until onSuccess runs; after a parse failure it holds a partly filled object,
     * because it is assigned before any field is read.
     */
    private CheckedInMerchantLocationImpl location;

    /* (non-Javadoc)
     * @see JsonResponseHandler#onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject root) {
        try {

            this.location = new CheckedInMerchantLocationImpl();

            this.location.setStatus(root.getString("status"));
            this.location.setLocationId(root.getString("id"));
            this.location.setCreateDate(root.getString("createDate"));
            this.location.setUpdateDate(root.getString("updateDate"));
            // Latitude and longitude arrive as strings and are converted with Double.valueOf, so
            // "51.5" is stored as 51.5.
            this.location.setLatitude(Double.valueOf(root.getString("latitude")));
            this.location.setLongitude(Double.valueOf(root.getString("longitude")));

            // Reached only after all six keys were read; any missing key jumps to the catch block
            // with success false.
            this.success = true;
        } catch (JSONException e) {
            this.success = false;
            SdkLog.error("PPHSDK",
                         "Encountered exception while parsing checked in merchants JSON response.");
            // Records a local error with code -1 and an empty third argument, so callers see the
            // parse failure through hasErrors.
            this.addError(new ServiceException("-1",
                                               "Error while processing JSON response.", ""));
        }
    }


    /* (non-Javadoc)
     * @see JsonResponseHandler#onError(com.paypal.merchant.sdk.service.ServiceResponse)
     */
    @Override
    public void onError(ServiceResponse serviceResponse) {

        // No error is added here, so after an error reply location stays null and the error list
        // is unchanged.
        this.success = false;

    }

    public CheckedInMerchantLocation getLocation() {
        return this.location;
    }


}
