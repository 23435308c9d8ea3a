/*
 * Handles the reply from the device update info endpoint. That reply carries a URL, which parse
 * then fetches itself with a blocking HTTP GET. parse keeps the fetched text in responseBody and
 * sets updateRequired from its isupdaterequired value, and the two getters expose them afterwards.
 * Because the GET runs inside parse, the network wait happens on whatever thread calls parse.
 */
package com.paypal.merchant.sdk.invoice.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;

public class DeviceUpdateInfoResponse extends JsonResponseHandler {

    private String responseBody;
    private boolean updateRequired;
    
    public DeviceUpdateInfoResponse() {
    }

    /**
     * success becomes true as soon as the URL is read, before the follow-up GET. A failed GET
     * sets it false again with its error, and updateRequired stays unchanged.
     */
    @Override
    public void parse(JSONObject json) {
        try {
        	// A missing URL key throws a JSONException to the outer catch. There success becomes
        	// false and a message is logged, but no error is added.
        	String deviceURL = json.getString("deviceUpdateInfoURL");

        	SdkLog.error("EMV Test", "deviceUpdateurl = " + deviceURL);

			success = true;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(deviceURL);
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				entity.toString();
				
				if (entity != null) {
				InputStream inStream = entity.getContent();
				responseBody = readStream(inStream);
				// Text at the URL that is not valid JSON throws a JSONException, which the inner
				// IOException catch does not take. It falls to the outer catch with success false
				// and no error added.
				JSONObject jObject = new JSONObject(responseBody);
				try {
					// A missing isupdaterequired key is swallowed and leaves updateRequired at its
					// earlier value. Only the exact string "true" sets it to true.
					String updateRequiredValue = jObject
							.getString("isupdaterequired");
					if (updateRequiredValue.equals("true")) {
						updateRequired = true;
					} else
						updateRequired = false;					
				} catch (JSONException e) {
				}
				inStream.close();
				}
			} catch (IOException e) {
				
				SdkLog.error("EMV Test", " exception = " + e.toString());
				success = false;
				addError(new ServiceException("-1", "Error reading the device update info.", e.toString()));
			}

        } catch (JSONException e) {
            success = false;
            SdkLog.error("PPHSDK", "Error while processing invoice JSON response.");
        }
    }

    @Override
    public void onError(ServiceResponse response) {
        success = false;
        addError(new ServiceException("-1", "Error creating invoice.",
                new String(response.body)));
    }

	/**
	 * Reads the stream line by line and appends "\n" after each line, so "a" becomes "a\n". It
	 * uses the platform default charset and closes the stream in finally. A read error returns the
	 * text read up to that point.
	 */
	private static String readStream(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();

	}

	public String getResponseBody() {
		return responseBody;
	}
	
	public boolean isUpdateRequired() {
		return updateRequired;
	}

}
