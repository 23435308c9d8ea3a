package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServerRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckRefundEligibilityRequest extends BaseRequest {

    private static final String OPERATION_NAME = "MerchantCheckRefundEligibility";

    private String invoiceId;
    private String emv;
    private String datetime;
    private Boolean signaturePresent;
    private Boolean pinPresent;
    private String serial;
    /**
     * Constructor for the check refund eligibility request
     * @param invoiceId transaction invoice Id
     * @param emv transaction emv string
     * @param signaturePresent whether a signature was present
     * @param pinPresent whether a pin was present
     * @param datetime the transaction date and time
     * @param serial the device serial
     */
    public CheckRefundEligibilityRequest(String invoiceId, String emv, Boolean signaturePresent, Boolean pinPresent, String datetime, String serial) {
        this.invoiceId = invoiceId;
        this.emv = emv;
        this.signaturePresent = signaturePresent;
        this.pinPresent = pinPresent;
        this.datetime = datetime;
        this.serial = serial;
    }

    @Override
    public String getUrl() {
        return ServerRegistry.getEndpointUrl(OPERATION_NAME);
    }

    @Override
    public String getBody() {
        JSONObject mainJson = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null invoiceId, emv,
            // datetime or serial is left out of the body.
            mainJson.put("invoiceId", invoiceId);

            JSONObject secureData = new JSONObject();
            secureData.put("emv", this.emv);
            // The reader type is fixed and is never taken from the caller.
            secureData.put("type", "MIURA");
            // Both Boolean flags are unboxed here, so they must be non-null. A
            // NullPointerException is not caught by the JSONException handler.
            secureData.put("signaturePresent", this.signaturePresent ? 1 : 0);
            secureData.put("pinPresent", this.pinPresent ? 1 : 0);
            secureData.put("datetime", this.datetime);
            secureData.put("serial", this.serial);
            mainJson.put("secureData", secureData);

        } catch (JSONException e) {
            SdkLog.error(OPERATION_NAME, e.getMessage());
        }
        return mainJson.toString();
    }
}
