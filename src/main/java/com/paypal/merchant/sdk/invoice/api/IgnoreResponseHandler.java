package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

/**
 * Ignores the response from the service call but sets the appropriate success indicator.
 */
public class IgnoreResponseHandler extends JsonResponseHandler {

	/**
	 * Nothing is read from the payload and success is not touched here; only onError sets it
	 * false.
	 */
	@Override
	public void parse(JSONObject response) {
	}

	@Override
	public void onError(ServiceResponse response) {
		success = false;
	}
}
