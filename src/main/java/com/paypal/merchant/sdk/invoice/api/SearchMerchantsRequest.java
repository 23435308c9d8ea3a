/*
 * Builds the body for a search of merchants near a location. It asks for the first page with one
 * result and adds keywords when given.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.service.ServerRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchMerchantsRequest extends BaseRequest {
    private double latitude;
    private double longitude;
    private String keywords;

    /**
     * keywords stays null with this constructor, so the body has no keywords entry.
     */
    public SearchMerchantsRequest(double latitude, double longitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public SearchMerchantsRequest(double latitude, double longitude, String keywords) {
        this(latitude, longitude);
        this.keywords = keywords;
    }

    @Override
    public String getUrl() {
        return ServerRegistry.getEndpointUrl("CustomerSearchMerchants");
    }

    @Override
    public String getBody() {
        JSONObject json = new JSONObject();
        try {
            JSONObject searchParamJson = new JSONObject();

            // Page and page size are sent as strings, not numbers, and request one merchant per
            // reply.
            json.put("page", "1");
            json.put("pageSize", "1");

            JSONObject locationJson = new JSONObject();
            // Coordinates are also turned into strings, so NaN becomes the text "NaN" here rather
            // than an exception.
            locationJson.put("latitude", String.valueOf(this.latitude));
            locationJson.put("longitude", String.valueOf(this.longitude));
            json.put("location", locationJson);
            JSONObject jObj = new JSONObject().put("errorLanguage", "en_US");
            json.put("requestEnvelope", jObj);

            // parameters carries the keywords of a search, else it stays empty.
            if (keywords != null) {
                searchParamJson.put("keywords", keywords);
            }
            json.put("parameters", searchParamJson);
        } catch (JSONException e) {
            // On failure, the stack trace is printed and the partial body is returned.
            e.printStackTrace();
        }

        return json.toString();
    }
}
