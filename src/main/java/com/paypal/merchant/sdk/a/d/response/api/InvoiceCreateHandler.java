/*
 * Reads the invoice id and number from a create-invoice reply into an InvoiceSaveResult. It also
 * writes them onto the InvoiceImpl given at construction, so the caller's invoice object gets the
 * server id. Parse failures record a ServiceException and clear success.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceSaveResult;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.currency.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the Invoice create response.
 */
public class InvoiceCreateHandler extends JsonResponseHandler {

    private InvoiceImpl invoice;
    /**
     * Null until onSuccess runs. After a failed parse it is non-null but may lack fields.
     */
    private InvoiceSaveResult invoiceInfo;

    public InvoiceCreateHandler(InvoiceImpl invoice) {
        this.invoice = invoice;
    }

    @Override public void onSuccess(JSONObject json) {
        invoiceInfo = new InvoiceSaveResult();
        try {

            invoiceInfo.setInvoiceId(json.getString("invoiceID"));
            invoiceInfo.setInvoiceNumber(json.getString("number"));

            // The invoice is changed only after both keys were read, so a reply missing "number"
            // leaves the invoice untouched.
            invoice.setId(invoiceInfo.getInvoiceId());
            // The "number" field is stored as the invoice number and also set as the redirect URL.
            invoice.setRedirectUrl(invoiceInfo.getInvoiceNumber());

            success = true;
        } catch (JSONException e) {
            ServiceException exception =
                new ServiceException("-1", "Error while processing JSON response.", "");

            // The error is recorded before success is cleared, so callers that see failure can
            // read it.
            addError(exception);
            SdkLog.error("PPHSDK", exception.getMessage());
            success = false;
        }
    }

    @Override public void onError(ServiceResponse response) {
        success = false;
    }

    /**
     * Stays null after an error reply, because onError does not create it.
     */
    public InvoiceSaveResult getInvoiceInfo() {
        return invoiceInfo;
    }
}
