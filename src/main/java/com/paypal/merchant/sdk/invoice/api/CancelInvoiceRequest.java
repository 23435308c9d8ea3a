/*
 * Builds the JSON body and endpoint URL that cancel one invoice by its ID. The body holds the
 * caller's ID unchanged, an English error-language request envelope, an empty subject and a
 * copy-to-merchant flag.
 */
package com.paypal.merchant.sdk.invoice.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.service.ServerRegistry;

/**
 * Class depicts a cancel invoice request.
 * 
 */
public class CancelInvoiceRequest extends BaseRequest {

    private String invoiceId;

    public CancelInvoiceRequest(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    @Override
    public String getUrl() {
        return ServerRegistry.getEndpointUrl("CancelInvoice");
    }

    @Override
    public String getBody() {
        // The ID is read only here, so a null ID passed to the constructor is handled by
        // JSONObject.put and not checked in this class. A JSONException is only printed, and the
        // body is returned without the keys after the failing put.
        JSONObject postData = new JSONObject();
        try {
            postData.put("invoiceID", invoiceId);

            JSONObject reqEnvelope = new JSONObject();
            reqEnvelope.put("errorLanguage", "en_US");
            postData.put("requestEnvelope", reqEnvelope);

            postData.put("subject", "");
            // The flag is sent as the string "false", not as a JSON boolean.
            postData.put("sendCopyToMerchant", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postData.toString();
    }

}
