/*
 * Reads a send-invoice reply into an InvoiceSaveResult with the invoice id and URL. parse and
 * onError set the inherited success flag, and the caller reads isSuccess and getResult after one
 * of them has run.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.impl.data.InvoiceSaveResult;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the JSON response from the SendInvoice API call.
 * Extracts the invoice ID and invoice URL from the JSON response.
 * Currently does not process any error in the response but only sets the success flag.
 */
public class SendInvoiceResponse extends JsonResponseHandler {

	private InvoiceSaveResult result;
	
	@Override
	public void parse(JSONObject response) {
		try {
			// Both invoiceID and invoiceURL are required; if either is missing, success is false
			// and result keeps only what was set before the failure.
			result = new InvoiceSaveResult();
			result.setInvoiceId(response.getString("invoiceID"));
			result.setInvoiceUrl(response.getString("invoiceURL"));
			success = true;
		} catch (JSONException e) {
			success = false;
			SdkLog.error("PPHSDK", "Error while processing invoice JSON response.");
		}
	}

	@Override
	public void onError(ServiceResponse response) {
		// result is left unchanged, so after onError getResult still returns an earlier parse's
		// result, or null if parse never ran.
		success = false;
	}

	/** @return true if the response was processed as successful and an invoice url has been found */
	public boolean isSuccess() {
		// Returns the inherited flag; it reads false after onError or a parse failure.
		return success;
	}
	
	public InvoiceSaveResult getResult() {
		// Null until parse has run at least once.
		return result;
	}
}
