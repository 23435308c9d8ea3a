/*
 * Collects the reader software modules from a reply's modules array, building one ReaderSoftware
 * per JSON object for getModules to return. An error reply clears success and records a
 * ServiceException that carries the raw response body.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.emv.ReaderSoftware;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for handling the list of reader software modules.
 */
public class ModuleListResponse extends JsonResponseHandler {
    /**
     * Null until onSuccess runs; after that it is a list, possibly empty.
     */
    private ArrayList<ReaderSoftware> modules = null;
    private final String modulesKey = "modules";
    private final String subcomponentsKey = "subcomponents";
    private final String urlsKey = "urls";
    private final String nameKey = "name";
    private final String versionKey = "version";

    /* (non-Javadoc)
     * @see JsonResponseHandler#onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject root) {

        // Success is set before parsing, so it stays true when the array is absent or a module
        // fails to parse.
        this.success = true;
        this.modules = new ArrayList<ReaderSoftware>();
        try {
            // optJSONArray returns null for a missing or non-array value, which leaves the list
            // empty.
            JSONArray jsonModules = root.optJSONArray(modulesKey);
            if (null != jsonModules) {
                for (int i = 0; i < jsonModules.length(); i++) {
                    // Each element must be a JSONObject, or the cast throws. A JSONException part
                    // way through keeps the modules added before it.
                    JSONObject module = (JSONObject) jsonModules.get(i);
                    modules.add(new ReaderSoftware(module));
                }
            }
        } catch (JSONException e) {
            SdkLog.error("EMV Test", " exception = " + e.toString());
        }
    }

    /* (non-Javadoc)
     * @see JsonResponseHandler#onError(com.paypal.merchant.sdk.service.ServiceResponse)
     */
    @Override
    public void onError(ServiceResponse serviceResponse) {
        this.success = false;
        // The raw response body becomes the exception's third argument.
        this.addError(new ServiceException("-1", "Error calling take payment.",
                                           new String(serviceResponse.body)));
    }

    public ArrayList<ReaderSoftware> getModules() {
        return this.modules;
    }
}
