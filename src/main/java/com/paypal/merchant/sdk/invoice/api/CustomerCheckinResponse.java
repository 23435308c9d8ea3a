/*
 * Handles a successful check-in reply passed on by JsonResponseHandler, which calls parse only
 * when the envelope ack is Success and calls onError otherwise.
 */
package com.paypal.merchant.sdk.invoice.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServiceResponse;

/**
 * Response for &lt;customer checkin &gt;
 *
 */
public class CustomerCheckinResponse extends JsonResponseHandler {

	private String checkinId;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void parse(JSONObject rootObject){
		try{
			// If the reply has no checkinId, the field stays null and the reply still counts as a
			// success.
			checkinId = rootObject.getString("checkinId");
		} catch(JSONException e){
			
		}


		success = true;
		SdkLog.error("PayPalHereSDK CustomerCheckinResponse", "success received for CustomerCheckinResponse" + rootObject);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onError(ServiceResponse response) {
		success = false;
	}

}
