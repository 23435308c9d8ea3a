/*
 * Builds the PUT that finalizes a payment. The payment id goes in the URL, and the body always
 * carries the invoice id, adding the response code, EMV data and signature only when each is
 * non-empty.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.currency.StringUtils;
import com.paypal.merchant.sdk.service.ServerRegistry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for finalizing a payment.
 */
public class PaymentFinalizeRequest extends BearerAuthRequest {

    private String paymentId;
    private String invoiceId;
    private String responseCode;
    private String emv;
    private String signature;

    /**
     * This constructor leaves emv null, so the body never carries "emv".
     */
    public PaymentFinalizeRequest(String invId, String paymentId, String responseCode, String signature) {
        this.paymentId = paymentId;
        this.invoiceId = invId;
        this.responseCode = responseCode;
        this.signature = signature;
    }

    /**
     * The order of parameters differs from the fields: the invoice id comes first, then the
     * payment id.
     */
    public PaymentFinalizeRequest(String invId, String paymentId, String responseCode, String signature,  String emv) {
        this.paymentId = paymentId;
        this.invoiceId = invId;
        this.responseCode = responseCode;
        this.signature = signature;
        this.emv = emv;
    }

    @Override public String getUrl() {
        // On the server in use (Live is https://api.paypal.com).
        return ServerRegistry.getEnvironmentUrl() + String.format("/v1/payments/%s", paymentId);
    }

    @Override public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override public String getBody() {
        JSONObject jsonRequestObject = new JSONObject();
        try {
            jsonRequestObject.put("invoiceId", invoiceId);
            // For example, invoice "I1" with an empty response code, no EMV data and signature "S"
            // gives {"invoiceId":"I1","signature":"S"}.
            if (StringUtils.isNotEmpty(responseCode)) {
                jsonRequestObject.put("responseCode", responseCode);
            }
            if (StringUtils.isNotEmpty(emv)) {
                jsonRequestObject.put("emv", emv);
            }

            if (StringUtils.isNotEmpty(signature)) {
                jsonRequestObject.put("signature", signature);
            }
        } catch (JSONException e) {
            // On failure only a log line is written, and the body keeps the keys put before the
            // throw.
            SdkLog.error("PPHSDKS", "Error while creating Finalize payment JSON.");
        }
        return jsonRequestObject.toString();
    }
}
