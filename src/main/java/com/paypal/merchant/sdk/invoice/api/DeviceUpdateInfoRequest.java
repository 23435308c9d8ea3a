/*
 * Builds the JSON body for the "GetDeviceUpdateInfo" endpoint. The body holds a fixed vendor and
 * model with the merchant's current region code, update compatibility version 1, and the SDK stage
 * under controlParameters.
 */
package com.paypal.merchant.sdk.invoice.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServerRegistry;

public class DeviceUpdateInfoRequest extends BaseRequest {

	/**
	 * The stage is read once at construction, so a later stage change in SDKCore does not affect a
	 * request that already exists.
	 */
	private final String stage = SDKCore.getStage();

	@Override
	public String getUrl() {
		return ServerRegistry.getEndpointUrl("GetDeviceUpdateInfo");
	}

	@Override
	public String getBody() {
		
		JSONObject postData = new JSONObject();
		
        try {
			// device information
			JSONObject deviceSpecInfo = new JSONObject();
			deviceSpecInfo.put("vendor", "miura");
			deviceSpecInfo.put("model", "M000");
			deviceSpecInfo.put("merchant_country", SDKCore.getCurrentRegion().getCode());
			
			postData.put("deviceSpecInfo", deviceSpecInfo);
			
			// configuration request version
			postData.put("updateCompatibilityVersion", 1);
			
			JSONObject controlParams = new JSONObject();
			controlParams.put("stageSelection", stage);
			postData.put("controlParameters", controlParams);

		} catch (JSONException e) {
			// A JSONException is only logged, and the body is returned without the keys after the
			// failing put.
			SdkLog.error("PPHSDK", e.getMessage());
		}

		return postData.toString();
	}
	
}
