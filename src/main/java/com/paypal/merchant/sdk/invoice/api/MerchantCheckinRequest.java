/*
 * Builds a merchant check-in body that holds the given coordinates and a status string.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServerRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantCheckinRequest extends BaseRequest {
    private static final String OPERATION_NAME = "MerchantCheckinRequest";
    /**
     * Sent as JSON numbers, unlike the string coordinates in the merchant search body.
     */
    private double latitude;
    private double longitude;
    private String status;
    private static String lastCheckin = "";

    public MerchantCheckinRequest(double latitude, double longitude,String status) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.status = status;

    }

    public enum SwiperStatus {
        SWIPER_IN,
        SWIPER_OUT;

        public static SwiperStatus[] getAll() {
            return SwiperStatus.class.getEnumConstants();
        }

        public static SwiperStatus fromName(String name) {
            return Enum.valueOf(SwiperStatus.class, name);
        }
    }


    @Override
    public String getUrl() {

        return ServerRegistry.getEndpointUrl("MerchantCheckin");
    }

    @Override
    public String getBody() {
        JSONObject json = new JSONObject();
        try {
            JSONObject jsonLocation = new JSONObject();
            // org.json rejects NaN or infinite doubles with a JSONException. Such a coordinate
            // leaves the body with neither location nor status, and the error is only logged.
            jsonLocation.put("latitude", this.latitude);
            jsonLocation.put("longitude", this.longitude);
            json.put("location", jsonLocation);
            // A null status removes the key under org.json, so the body then holds only location.
            json.put("status",status);

        } catch (JSONException e) {
            SdkLog.error(OPERATION_NAME, e.getMessage());
        }
        SdkLog.debug("PosSDK", "Payload ready for merchant check in request");
        // The body is returned even after a logged failure.
        return json.toString();
    }
}
