/*
 * Builds an authorized POST to the card reader device endpoint, with a JSON body describing the
 * reader's installed software taken from an ApiPayload. getBody turns the payload into a
 * components array with two name and version entries and then one config entry, whose
 * subcomponents list every ApiParameter item. The array is wrapped together with the given
 * deviceUpdateInfo and a fixed compatibility version. Without a device the body is an empty JSON
 * object.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.bond.protocol.ApiParameter;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.emv.ApiPayload;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for making a GetDeviceUpdateInstruction Request, used by the EMV Reader to check for
 * available firmware updates.
 */
public class GetDeviceUpdateInstructionRequest extends BearerAuthRequest {

    /**
     * Captured at construction and used both in the URL query and during body building.
     */
    private final String environment = SDKCore.getStage();
    private ApiPayload device;
    private String deviceUpdateInfo;
    /**
     * Sent in the body as updateCompatibilityVersion.
     */
    private static final int COMPATIBILITY_VERSION = 1;

    public GetDeviceUpdateInstructionRequest(ApiPayload device, String deviceUpdateInfo) {
        this.device = device;
        this.deviceUpdateInfo = deviceUpdateInfo;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getUrl()
     */
    @Override
    public String getUrl() {
        // Same path and query as CardReaderDeviceRequest, but this request is sent as a POST with
        // a body.
        String request = String.format("/webapps/hereapi/merchant/v1/cardReaderDevice/%s/%s?country=%s&environment=%s",
                "miura", "M000", "GB", environment);
        return ServerRegistry.getEnvironmentUrl() + request;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getMethod()
     */
    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.POST;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getBody()
     */
    @Override
    public String getBody() {
        JSONObject req = new JSONObject();
        try {
            JSONObject stageSelection;

            JSONArray components = new JSONArray();
            // With a null device nothing is added, and the body is {}.
            if (device != null) {
                // Components are appended in a fixed order of OS, MPI and then config, so a
                // non-null device always gives three entries. An endpoint value E gives
                // {"name":"Miura_OS","version":E}.
                addComponent("Miura_OS", "Miura_OS", device.getEndpoint(), components);
                addComponent("Miura_MPI", "Miura_MPI", device.getToken(), components);
                // The config component is appended last and carries subcomponents instead of a
                // version.
                addConfigComponent(device, components);

                JSONObject deviceSoftwareInfo = new JSONObject();
                deviceSoftwareInfo.put("components", components);
                req.put("deviceSoftwareInfo", deviceSoftwareInfo);

                // A null deviceUpdateInfo removes the key instead of sending a JSON null.
                req.put("deviceUpdateInfo", deviceUpdateInfo);
                req.put("updateCompatibilityVersion", COMPATIBILITY_VERSION);
                stageSelection = new JSONObject();
                stageSelection.put("stageSelection", environment);
            }


        } catch (JSONException e) {
            // The error is logged, and whatever was built before the failing put is still
            // serialized and sent.
            SdkLog.error("PPHSDK", e.getMessage());
        }
        String jsonString = req.toString();
        SdkLog.debugLocal("  --- GetDeviceUpdateInstructionRequest --- ", jsonString);
        return jsonString;
    }

    /**
     * Appends one component named Miura_CONFIG whose subcomponents array holds one {name, version}
     * object per item, in list order. An empty item list gives an empty subcomponents array. The
     * returned string is always empty.
     */
    String addConfigComponent(ApiPayload configItemList, JSONArray components) throws JSONException {
        final String versionLabel = "Miura_CONFIG";
        JSONObject configJsonObj;
        JSONObject component;
        JSONArray subcomponents;

        subcomponents = new JSONArray();

        //Adds a list of subcomponents to a subcomponent array
        ArrayList itemList = configItemList.getItems();
        for (int i = 0; i < itemList.size(); i++) {
            // Items come from a raw ArrayList and are cast to ApiParameter, so any other element
            // type throws ClassCastException.
            ApiParameter item = (ApiParameter) itemList.get(i);
            String currUrn = item.getName();
            String currVersion = item.getVersion();
            configJsonObj = new JSONObject();
            configJsonObj.put("name", currUrn);
            configJsonObj.put("version", currVersion);
            subcomponents.put(configJsonObj);
        }
        component = new JSONObject();
        component.put("name", versionLabel);
        component.put("subcomponents", subcomponents);
        components.put(component);

        return "";
    }

    /**
     * Appends {name: urn, version: version}; a null version removes that key, leaving an entry
     * with only a name.
     */
    void addComponent(String urn, String versionLabel, String version, JSONArray components) throws JSONException {
        JSONObject component = new JSONObject();
        component.put("name", urn);
        component.put("version", version);
        components.put(component);
    }
}
