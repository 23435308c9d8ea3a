/*
 * Builds the JSON body for the device update instruction endpoint. It uses the update info string
 * returned by an earlier call and the software versions in an ApiPayload. getBody lists an OS
 * component, an MPI component and a config component with one subcomponent per payload item, then
 * adds the update info, the compatibility version and the stage. With a null payload, only
 * deviceSpecInfo is sent.
 */
package com.paypal.merchant.sdk.invoice.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.emv.ApiPayload;
import com.paypal.merchant.sdk.bond.protocol.ApiParameter;

public class DeviceUpdateInstructionRequest extends BaseRequest {

	private String deviceUpdateInfo;
	private ApiPayload deviceSoftware;
	/**
	 * The stage is read once at construction, as in the update info request.
	 */
	private final String stage = SDKCore.getStage();
	/**
	 * Public and static, so a change applies to every body built after it in the process. It is
	 * read when getBody runs.
	 */
	public static int compatibilityVersion = 1;
	
	public DeviceUpdateInstructionRequest(String deviceUpdateInfo, ApiPayload deviceSoftware) {
		this.deviceUpdateInfo = deviceUpdateInfo;
		this.deviceSoftware = deviceSoftware;
	}
	
	@Override
	public String getUrl() {
		return ServerRegistry.getEndpointUrl("GetDeviceUpdateInstruction");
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

			// device components
			JSONArray componentsArray = new JSONArray();
			// Everything but deviceSpecInfo sits inside this check, so a null payload also leaves
			// out the update info, the version and the stage.
			if (deviceSoftware != null) {
				// OS version
				
				addComponent("Miura_OS", "Miura_OS", 
						deviceSoftware.getEndpoint(), componentsArray);
				
				// MPI version
				
				addComponent("Miura_MPI", "Miura_MPI", 
						deviceSoftware.getToken(), componentsArray);		
				
				// config file versions
				addConfigComponent(deviceSoftware, componentsArray);
				
				JSONObject deviceSoftwareInfo = new JSONObject();
				deviceSoftwareInfo.put("components", componentsArray);
				
				postData.put("deviceSoftwareInfo", deviceSoftwareInfo);
				
				// device update info we got from API
				postData.put("deviceUpdateInfo", deviceUpdateInfo);
				
				// configuration request version
				postData.put("updateCompatibilityVersion", compatibilityVersion);
				
				JSONObject controlParams = new JSONObject();
				controlParams.put("stageSelection", stage);
				
				postData.put("controlParameters", controlParams);
			}

		} catch (JSONException e) {
			SdkLog.error("PPHSDK", e.getMessage());
		}

		String request = postData.toString();
		
		// The full body is logged through debugLocal.
		SdkLog.debugLocal("  --- GetDeviceUpdateInstructionRequest --- ", request);
		return request;
	}

	/**
	 * Appends one Miura_CONFIG component whose subcomponents follow the payload's items in order,
	 * each with a name and a version. For example, two items give a two-object array, and an empty
	 * list gives an empty array.
	 */
	String addConfigComponent(ApiPayload deviceSoftware, JSONArray componentsArray)
			throws JSONException {
		String configVersion = "";
		String componentName = "Miura_CONFIG";
		JSONObject component = new JSONObject();
		component.put("name", componentName);
		component.put("type", "Miura_CONFIG");
		
		// subcomponent
		JSONArray subcomponentArray = new JSONArray();
		ArrayList<ApiParameter> apiParams = deviceSoftware.getItems();
		for (int i = 0; i < apiParams.size(); i++) {
			ApiParameter param = apiParams.get(i);
			String subcomponentName = param.getName();
			String subcomponentVersion = param.getVersion();

			JSONObject subcomponent = new JSONObject();
			subcomponent.put("name", subcomponentName);
			subcomponent.put("version", subcomponentVersion);
			
			subcomponentArray.put(subcomponent);
		}
		
		component.put("subcomponents", subcomponentArray);
		
		componentsArray.put(component);
		return configVersion;
	}

	/**
	 * Appends one flat component object. Under org.json rules, putting a null version removes the
	 * key, so that component has no "version" field.
	 */
	void addComponent(String name, String type, String version, JSONArray componentsArray)
			throws JSONException {
		JSONObject component = new JSONObject();
		component.put("name", name);
		component.put("type", type);
		component.put("version", version);
		componentsArray.put(component);
	}
}
