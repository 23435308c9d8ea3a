/*
 * Builds the GetInvoiceDetails call: the URL comes from ServerRegistry, and the body is JSON with
 * an en_US request envelope asking for ReturnAll detail plus the invoice ID given at construction.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServerRegistry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request class for the GetInvoiceDetails API call.
 */
public class GetInvoiceDetailsRequest extends BaseRequest {

	
	private final String invoiceId;

	public GetInvoiceDetailsRequest(String invoiceId) {
		this.invoiceId = invoiceId;
	}
	
	@Override
	public String getUrl() {
		return ServerRegistry.getEndpointUrl("GetInvoiceDetails");
	}

	@Override
	public String getBody() {
		JSONObject body = new JSONObject();
		
		try {
			JSONObject rqEnv = new JSONObject();
			rqEnv.put("errorLanguage","en_US");
			rqEnv.put("detailLevel", "ReturnAll");
			body.put("requestEnvelope", rqEnv);
            body.put("invoiceID", this.invoiceId);
		} catch (JSONException e) {
			SdkLog.error("PPHSDK", "Error while creating JSON.");
			// A JSON build failure is logged and rethrown as a ServiceException with code "-1", so
			// callers never get a partial body.
			throw new ServiceException("-1", "Error while creating JSON.", "");
		}

		return body.toString();
	}
}
