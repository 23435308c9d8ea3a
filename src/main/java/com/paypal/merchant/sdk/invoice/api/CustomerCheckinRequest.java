/*
 * Builds the JSON body for a customer check-in call. The constructor stores the coordinates and a
 * merchant id, getUrl looks up the CustomerCheckin endpoint, and getBody serializes the stored
 * values each time it is called.
 */
package com.paypal.merchant.sdk.invoice.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.service.ServerRegistry;

/**
 * Contains checkin details for a user.
 *
 */
public class CustomerCheckinRequest extends BaseRequest {
	private double latitude;
	private double longitude;
	private String merchantId;

	public CustomerCheckinRequest(double latitude, double longitude, String merchantId){
		this.longitude=longitude;
		this.latitude=latitude;
		this.merchantId=merchantId;
	}

	@Override
	public String getUrl() {
		return ServerRegistry.getEndpointUrl("CustomerCheckin");
	}

	@Override
	public String getBody() {
		JSONObject obj = new JSONObject();
		try {
			JSONObject requestObject = new JSONObject();
			JSONObject location = new JSONObject();
			// Coordinates are sent as decimal strings, not as JSON numbers; for example 37.5
			// becomes "37.5".
			location.put("latitude", String.valueOf(latitude));
			location.put("longitude", String.valueOf(longitude));
			obj.put("location", location);
			obj.put("merchantId", merchantId);
			obj.put("requestEnvelope", new JSONObject().put("errorLanguage",
					"en_US"));
			obj.put("parameters", requestObject);

		} catch (JSONException e) {
			// If a put throws, obj is left partly filled, and that partial JSON is still returned
			// below.
			e.printStackTrace();
		}

		return obj.toString();
	}


}
