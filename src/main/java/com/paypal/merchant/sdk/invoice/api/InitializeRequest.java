/*
 * Builds the merchant initialization body, which reports the card swiper as out and sends the
 * shared fingerprint string.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServerRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializeRequest extends BaseRequest {
    private static final String OPERATION_NAME = "MerchaintInitalizeRequest";
    /**
     * Static, so every instance sends the same value; nothing in this class assigns it.
     */
    private static String fingerprint = "";

    public enum SwiperStatus {
        SWIPER_IN,
        SWIPER_OUT;

        public static SwiperStatus[] getAll() {
            // Returns the constants in declaration order: SWIPER_IN, then SWIPER_OUT.
            return SwiperStatus.class.getEnumConstants();
        }

        public static SwiperStatus fromName(String name) {
            // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for
            // any other, such as "swiper_in".
            return Enum.valueOf(SwiperStatus.class, name);
        }
    }

    @Override
    public String getUrl() {

        return ServerRegistry.getEndpointUrl("MerchantInitialize");
    }

    @Override
    public String getBody() {
        JSONObject json = new JSONObject();
        try {
            JSONObject swiperJson = new JSONObject();
            // The status is always SWIPER_OUT; no field or argument changes it.
            swiperJson.put("status", SwiperStatus.SWIPER_OUT);
            json.put("swiper", swiperJson);
            json.put("fingerprint", fingerprint);

        } catch (JSONException e) {
            SdkLog.error(OPERATION_NAME, e.getMessage());
        }

        return json.toString();
    }
}
