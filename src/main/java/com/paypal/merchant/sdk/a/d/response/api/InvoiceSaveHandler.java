/*
 * Reads the JSON reply to saving an invoice into an InvoiceSaveResult and records the outcome in
 * the inherited success flag and error list. onSuccess parses the body, onError only marks
 * failure, and getSummary returns whatever onSuccess last built.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.impl.data.InvoiceSaveResult;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.currency.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceSaveHandler extends JsonResponseHandler {
    private InvoiceSaveResult summary;

    public InvoiceSaveHandler() {
    }

    @Override
    public void onSuccess(JSONObject responseJson) {
        // The summary exists before parsing, so after a parse failure getSummary returns a partly
        // filled object rather than null.
        summary = new InvoiceSaveResult();
        try {
            summary.setInvoiceId(responseJson.getString("invoiceID"));
            summary.setInvoiceNumber(responseJson.getString("number"));
            // invoiceID and number are required, while a missing total becomes 0.
            summary.setAmount(responseJson.optDouble("total", 0));
            success = true;
        } catch (JSONException e) {
            success = false;
            // The code "-1" is set here and is not read from the reply, so it separates a local
            // parse failure from an error code the server sent.
            this.addError(new ServiceException("-1", "Error while processing JSON response.", ""));
            SdkLog.error("PPHSDK", "Error while processing JSON response.");
        }
    }

    @Override
    public void onError(ServiceResponse response) {
        // summary is left unchanged: a summary from an earlier onSuccess stays readable after a
        // later error, and it is null if onSuccess never ran.
        success = false;
    }

    public InvoiceSaveResult getSummary() {
        return summary;
    }

}
