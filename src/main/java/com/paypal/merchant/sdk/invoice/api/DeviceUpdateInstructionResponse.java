/*
 * Turns the update instruction reply into a list of ReaderSoftware entries, one for each object in
 * the "modules" array. parse marks success before reading anything. onError records a failure with
 * the raw body as the error message.
 */
package com.paypal.merchant.sdk.invoice.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.emv.ReaderSoftware;

public class DeviceUpdateInstructionResponse extends JsonResponseHandler {

	private final String modulesKey = "modules";
	private final String subcomponentsKey = "subcomponents";
	private final String urlsKey = "urls";
	private final String nameKey = "name";
	private final String versionKey = "version";
	
	private ArrayList<ReaderSoftware> modules;
	
    public DeviceUpdateInstructionResponse() {
    }

    @Override
	public void parse(JSONObject json) {    
		success = true;
		// A fresh list replaces the old one on each parse. A missing or non-array "modules" leaves
		// the list empty while success stays true.
		modules = new ArrayList<ReaderSoftware>();
		
		try {
        	JSONArray jsonModules = json.optJSONArray("modules");
        	if (null != jsonModules) {
        		for(int ii=0; ii<jsonModules.length(); ii++) {
        			
        			// A non-object entry throws a ClassCastException, which the JSONException
        			// catch does not take. If a JSONException arises, the loop stops, the entries
        			// already added remain, and success stays true.
        			JSONObject jsonModule = (JSONObject) jsonModules.get(ii);
        			
        			ReaderSoftware rs = new ReaderSoftware(jsonModule);
        			modules.add(rs);
        		}
        	}
		} catch (JSONException e) {
			SdkLog.error("EMV Test", " exception = " + e.toString());
		}

	}
	
	
    @Override public void onError(ServiceResponse response) {
        success = false;
        addError(new ServiceException("-1", "DeviceUpdateInstruction failed!", new String(response.body)));
    }

	/**
	 * Null until parse has run.
	 */
	public ArrayList<ReaderSoftware> getModules() {
		return modules;
	}
}
