/*
 * Reads the ids returned for a newly created invoice and records them both in a new
 * InvoiceSaveResult and on the caller's InvoiceImpl.
 */
package com.paypal.merchant.sdk.invoice.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceSaveResult;
import com.paypal.merchant.sdk.service.ServiceResponse;

/**
 * Class processes the response to a create invoice request
 * 
 */

public class CreateInvoiceResponse extends JsonResponseHandler {

    private InvoiceImpl invoice;  // The invoice object we created on the phone
    private InvoiceSaveResult createdInvoice;

    /**
     * The invoice passed in is modified by parse.
     */
    public CreateInvoiceResponse(InvoiceImpl invoice) {
        this.invoice = invoice;
    }

    @Override
    public void parse(JSONObject json) {
        try {
            String invoiceId, invoiceNumber, invoiceUrl;
            // All three fields are read before anything is set. A reply missing any of them throws
            // here and leaves both the invoice and createdInvoice untouched.
            invoiceId = json.getString("invoiceID");
            invoiceNumber = json.getString("invoiceNumber");
            invoiceUrl = json.getString("invoiceURL");

            createdInvoice = new InvoiceSaveResult();
            createdInvoice.setInvoiceId(invoiceId);
            createdInvoice.setInvoiceUrl(invoiceUrl);
            createdInvoice.setInvoiceNumber(invoiceNumber);

            invoice.setId(invoiceId);
            // The invoice number is stored as the redirect URL, and the invoice URL as the
            // approval URL.
            invoice.setRedirectUrl(invoiceNumber);
            invoice.setApprovalUrl(invoiceUrl);
        	
            success = true;
        } catch (JSONException e) {
            success = false;
            SdkLog.error("PPHSDK", "Error while processing invoice JSON response.");
        }
    }

    @Override
    public void onError(ServiceResponse response) {
        success = false;
    }

    public InvoiceImpl getInvoice() {
        return invoice;
    }

    /**
     * Stays null unless a parse has read all three fields.
     */
    public InvoiceSaveResult getCreatedInvoice() {
        return createdInvoice;
    }
}
