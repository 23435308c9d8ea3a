/*
 * Parses the server's JSON reply to an invoice update: parse reads the invoice id, number and
 * total into a new save result and sets the inherited success flag, while onError only clears that
 * flag. getInvoiceSummary stays null until a parse finds all three fields, so a caller should
 * check success before reading it.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceSaveResult;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the update reply into an InvoiceSaveResult. The invoice passed in is only handed
 * back by getInvoice.
 */
public class UpdateInvoiceResponse extends JsonResponseHandler {
    private InvoiceImpl invoice;
    private InvoiceSaveResult invoiceSummary;

    /**
     * The invoice is only stored here; parse never reads or changes it.
     */
    public UpdateInvoiceResponse(InvoiceImpl invoice) {
        this.invoice = invoice;
    }

    @Override
    public void parse(JSONObject json) {
        try {
            // All three fields are required. A missing one throws before invoiceSummary is built,
            // so success becomes false.
            String invoiceId = json.getString("invoiceID");
            String invoiceNumber = json.getString("invoiceNumber");
            String totalAmount = json.getString("totalAmount");
            this.invoiceSummary = new InvoiceSaveResult();
            this.invoiceSummary.setInvoiceId(invoiceId);
            this.invoiceSummary.setInvoiceNumber(invoiceNumber);
            // totalAmount is divided by 100, so "1250" gives 12.5.
            this.invoiceSummary.setAmount(Double.parseDouble(totalAmount)/100.0);
            this.success = true;
         } catch (final JSONException e) {
             success = false;
             SdkLog.error("PPHSDK", "Error while processing invoice JSON response.");
        }
    }

    /**
     * A failed service call leaves invoiceSummary as it was and only marks the response failed.
     */
    @Override
    public void onError(final ServiceResponse serviceResponse) {
        success = false;
    }

    public InvoiceSaveResult getInvoiceSummary() {
        return invoiceSummary;
    }

    public InvoiceImpl getInvoice(){
        return this.invoice;
    }
}
