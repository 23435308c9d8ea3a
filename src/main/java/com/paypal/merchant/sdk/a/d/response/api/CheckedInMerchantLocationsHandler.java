/*
 * Reads the "locations" array of a reply into CheckedInMerchantLocation objects. It sets success,
 * or on a JSON failure clears it and records a ServiceException for the caller.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.core.CheckedInMerchantLocationImpl;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.currency.SdkLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the checked in merchant locations JSON response.
 */
public class CheckedInMerchantLocationsHandler extends JsonResponseHandler {

    /**
     * Created in the constructor, so it is never null. Entries parsed before a failure are kept,
     * and later deliveries append.
     */
    private List<CheckedInMerchantLocation> checkedInMerchantLocations;

    public CheckedInMerchantLocationsHandler() {
        super();
        checkedInMerchantLocations = new ArrayList<CheckedInMerchantLocation>();
    }

    @Override public void onSuccess(JSONObject json) {
        try {
            // A missing "locations" key throws JSONException and goes to the catch.
            JSONArray locations = json.getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject merchantJson = locations.getJSONObject(i);
                CheckedInMerchantLocationImpl location = new CheckedInMerchantLocationImpl();
                location.setStatus(merchantJson.getString("status"));
                location.setLocationId(merchantJson.getString("id"));
                // Coordinates are read as text and parsed. For example, "37.77" gives 37.77, but
                // text that is not a number makes Double.valueOf throw NumberFormatException,
                // which this catch does not handle.
                location.setLatitude(Double.valueOf(merchantJson.getString("latitude")));
                location.setLongitude(Double.valueOf(merchantJson.getString("longitude")));
                // Dates are kept as the strings the reply sends.
                location.setCreateDate(merchantJson.getString("createDate"));
                location.setUpdateDate(merchantJson.getString("updateDate"));
                checkedInMerchantLocations.add(location);
            }
            // A merchant without locations gets an empty list.
            success = true;
        } catch (JSONException e) {
            success = false;
            SdkLog.error("PPHSDK",
                "Encountered exception while parsing checked in merchants JSON response.");
            // The error code "-1" marks a local parse failure, not a server code.
            addError(new ServiceException("-1", "Error while processing JSON response.", ""));
        }
    }

    @Override public void onError(ServiceResponse response) {
        success = false;
    }

    public List<CheckedInMerchantLocation> getCheckedInMerchantLocations() {
        return checkedInMerchantLocations;
    }
}
