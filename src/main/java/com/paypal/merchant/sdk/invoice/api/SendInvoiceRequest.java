/*
 * Builds the SendInvoice call: the URL comes from ServerRegistry and the body is JSON with the
 * invoice ID and an en_US request envelope asking for ReturnAll detail.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.service.ServerRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class SendInvoiceRequest extends BaseRequest {

	private String invoiceId;
	
	/**
	 * Creates a request for the SendInvoice API call. 
	 * Envelope detailLevel is "ReturnAll".
	 */
	public SendInvoiceRequest(String invoiceId) {
		this.invoiceId = invoiceId;
	}
	
	@Override
	public String getUrl() {
		return ServerRegistry.getEndpointUrl("SendInvoice");
	}

	@Override
	public String getBody() {
		JSONObject body = new JSONObject();
		
		try {
			body.put("invoiceID", invoiceId);
			
			JSONObject requestEnvelope = new JSONObject();
			requestEnvelope.put("errorLanguage", "en_US");
			requestEnvelope.put("detailLevel", "ReturnAll");
			body.put("requestEnvelope", requestEnvelope);
		} catch (JSONException e) {
			// A JSONException is only printed, so the method still returns whatever body was
			// built.
			e.printStackTrace();
		}

	    return body.toString();
	}

}
