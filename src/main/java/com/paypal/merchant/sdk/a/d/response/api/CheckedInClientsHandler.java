/*
 * Reads a location's check-in "tabs" array into CheckedInClient objects kept in a list that the
 * constructor creates. A tab missing a required field stops the parse, marks failure and records a
 * ServiceException; a missing photo URL is only logged.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.core.CheckedInClientImpl;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.currency.SdkLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the the Check in History for a location.
 */
public class CheckedInClientsHandler extends JsonResponseHandler {

    /**
     * Never null. It is not cleared between replies, so a second delivery appends to it.
     */
    private List<CheckedInClient> checkedInClients;

    public CheckedInClientsHandler() {
        super();
        checkedInClients = new ArrayList<CheckedInClient>();
    }

    @Override public void onSuccess(JSONObject json) {
        try {
            // An empty "tabs" array gives an empty list with success true; a missing "tabs" key
            // goes to the catch.
            JSONArray tabs = json.getJSONArray("tabs");
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tabJson = tabs.getJSONObject(i);
                CheckedInClientImpl checkedInClient = CheckedInClientImpl
                    .create(tabJson.getString("status"), tabJson.getString("id"),
                        tabJson.getString("createDate"));

                // The reply's "customerId" is stored through setLocationId.
                checkedInClient.setLocationId(tabJson.getString("customerId"));
                checkedInClient.setClientsName(tabJson.getString("customerName"));
                checkedInClient.setExpiryDate(tabJson.getString("expirationDate"));
                checkedInClient.setUpdateDate(tabJson.getString("updateDate"));
                // photoUrl is optional: its absence is logged, and the client is still added.
                try {
                    checkedInClient.setPhotoUrl(tabJson.getString("photoUrl"));
                } catch (JSONException ex) {
                    SdkLog.error("PPHSDK", "No photo url found in the JSON response.");
                }
                checkedInClients.add(checkedInClient);
            }
            success = true;
        } catch (JSONException e) {
            // Clients added before the failing tab stay in the list even though success is false.
            success = false;
            addError(new ServiceException("-1", "Error while processing JSON response.", ""));
            SdkLog.error("PPHSDK", "Error while processing checked in clients JSON response.");
        }
    }

    @Override public void onError(ServiceResponse response) {
        success = false;
    }

    public List<CheckedInClient> getCheckedInClients() {
        return checkedInClients;
    }
}
