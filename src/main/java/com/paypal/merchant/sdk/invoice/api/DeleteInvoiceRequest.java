/*
 * Builds the delete-invoice request for an InvoiceImpl. Only the invoice's ID is sent, read when
 * getBody runs, along with an English error-language request envelope, to the URL ServerRegistry
 * gives for "DeleteInvoice".
 */
package com.paypal.merchant.sdk.invoice.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.impl.data.InvoiceImpl;

/**
 * Class depicts a delete invoice request.
 * 
 */
public class DeleteInvoiceRequest extends BaseRequest {

    private InvoiceImpl invoice;  // The invoice object we created on the phone

    public DeleteInvoiceRequest(InvoiceImpl invoice) {
        this.invoice = invoice;
    }

    @Override
    public String getUrl() {
        return com.paypal.merchant.sdk.service.ServerRegistry.getEndpointUrl("DeleteInvoice");
    }

    @Override
    public String getBody() {
        JSONObject postData = new JSONObject();

        try {
            // getId is called here and not in the constructor, so an ID assigned after
            // construction is the one sent. A null invoice throws a NullPointerException, which
            // the JSONException catch does not take.
            postData.put("invoiceID", invoice.getId());
            JSONObject reqEnvelope = new JSONObject();
            reqEnvelope.put("errorLanguage", "en_US");
            postData.put("requestEnvelope", reqEnvelope);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postData.toString();
    }
}
