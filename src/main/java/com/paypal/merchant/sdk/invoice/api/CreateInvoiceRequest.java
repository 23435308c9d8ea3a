/*
 * Wraps an InvoiceImpl in the JSON body for the create-invoice endpoint. getBody converts the
 * invoice with InvoiceJson.toInvoiceJson and nests the result under "invoice", beside an English
 * error-language request envelope. The invoice is read only when getBody runs, so changes made to
 * it after construction still reach the body.
 */
package com.paypal.merchant.sdk.invoice.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.service.InvoiceServiceImpl.InvoiceJson;

/**
 * Class depicts a create invoice request.
 * 
 */
public class CreateInvoiceRequest extends BaseRequest {

    private InvoiceImpl invoice;

    public CreateInvoiceRequest(InvoiceImpl invoice) {
        this.invoice = invoice;
    }

    @Override
	public String getUrl() {
		return com.paypal.merchant.sdk.service.ServerRegistry.getEndpointUrl("CreateInvoice");
	}

    @Override
	public String getBody() {
    	// The conversion runs outside the try, so anything it throws leaves getBody instead of
    	// being printed like a JSONException.
    	JSONObject invoiceJson = InvoiceJson.toInvoiceJson(this.invoice);	

        JSONObject postData = new JSONObject();
        try {
            postData.put("invoice", invoiceJson);
            JSONObject reqEnvelope = new JSONObject();
            reqEnvelope.put("errorLanguage", "en_US");
            postData.put("requestEnvelope", reqEnvelope);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postData.toString();
    }
}
