package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.InvoiceServiceImpl.InvoiceJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a new invoice, or updates the invoice when it already has an id.
 */
public class UpdateInvoiceRequest extends BaseRequest {
    private InvoiceImpl invoice;

    public UpdateInvoiceRequest(InvoiceImpl invoice) {
        this.invoice = invoice;
    }

    @Override
    public String getUrl() {
        String url = null;
        // A non-null id is the only switch between the update and create endpoints. A null id
        // always creates.
        if (null != this.invoice.getId()) {
            // if it's an existing invoice, it needs to be updated instead of created
            url = ServerRegistry.getEndpointUrl("UpdateInvoice");
        } else {
            url = ServerRegistry.getEndpointUrl("CreateInvoice");
        }

        return url;
    }

    @Override
    public String getBody() {
        JSONObject invoiceJson = InvoiceJson.toInvoiceJson(this.invoice);
        JSONObject json = new JSONObject();
        try {
            // This uses the same id test as getUrl, so the body and the endpoint always agree on
            // create versus update.
            if (null != this.invoice.getId()) {
                // the invoiceID is only sent when updating
                json.put("invoiceID", this.invoice.getId());
            }

            //add the invoice object
            json.put("invoice", invoiceJson);

            // Every body carries this envelope, which asks for error messages in en_US.
            JSONObject requestEnvelope = new JSONObject().put("errorLanguage", "en_US");
            json.put("requestEnvelope", requestEnvelope);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SdkLog.debug("APPB", "UPDATE INVOICE REQUEST: " + json.toString());
        return json.toString();
    }
}
