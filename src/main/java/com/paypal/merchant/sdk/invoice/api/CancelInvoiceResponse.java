/*
 * Parses the JSON reply to an invoice cancellation into an InvoiceSaveResult holding the id, URL
 * and number, and records the outcome in the inherited success flag. parse and onError are the two
 * entry points, and isSuccess and getInvoice read the result afterwards.
 */
package com.paypal.merchant.sdk.invoice.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.impl.data.InvoiceSaveResult;
import com.paypal.merchant.sdk.service.ServiceResponse;

/**
 * Class processes the response to invoice cancellation
 * 
 */
public class CancelInvoiceResponse extends JsonResponseHandler {

    private InvoiceSaveResult invoice;

    public CancelInvoiceResponse() {
    }

    /**
     * A missing key sets success to false, but getInvoice still returns the result filled up to
     * that key.
     */
    @Override
    public void parse(JSONObject json) {
        try {
            // Each parse replaces the previous result, so a failed parse drops a complete earlier
            // one. The keys are read in the order invoiceID, invoiceURL, invoiceNumber.
            invoice = new InvoiceSaveResult();
            invoice.setInvoiceId(json.getString("invoiceID"));
            invoice.setInvoiceUrl(json.getString("invoiceURL"));
            invoice.setInvoiceNumber(json.getString("invoiceNumber"));
            success = true;
        } catch (JSONException e) {
            success = false;
            SdkLog.error("PPHSDK", "Error while processing invoice JSON response.");
        }
    }

    /**
     * invoice stays null when the call fails.
     */
    @Override
    public void onError(ServiceResponse response) {
        success = false;
    }

    public boolean isSuccess() {
        return success;
    }

    public InvoiceSaveResult getInvoice() {
        return invoice;
    }
}
