package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for handling the response that carries the URL of the device update info for an
 * EMV Reader (i.e. Miura).
 */

public class DeviceUpdateUrlResponse extends JsonResponseHandler {
    private String updateInfo;
    private String deviceUpdateUrl;
    private boolean updateRequired;

    /* (non-Javadoc)
     * @see JsonResponseHandler#onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject root) {
        // Success depends only on reading deviceUpdateInfoURL; no other field of the response is
        // read here.
        try {
            // getString throws JSONException when the key is missing. That leaves success false
            // and the URL null.
            deviceUpdateUrl = root.getString("deviceUpdateInfoURL");
            SdkLog.error("EMV Test", "deviceUpdateurl = " + deviceUpdateUrl);
            this.success = true;
        } catch (JSONException e) {
            // A parse failure records no ServiceException, so hasErrors stays false even though
            // isSuccess is false.
            this.success = false;
            SdkLog.error("PPHSDK", "Error while processing invoice JSON response.");
        }
    }


    /* (non-Javadoc)
     * @see JsonResponseHandler#onError(com.paypal.merchant.sdk.service.ServiceResponse)
     */
    @Override
    public void onError(ServiceResponse serviceResponse) {
        this.success = false;
        // The raw error body is attached to the error. The code "-1" and the message are the same
        // for every failure.
        this.addError(new ServiceException("-1", "Error calling take payment.",
                                           new String(serviceResponse.body)));
    }

    /**
     * Utility method to read a stream to a string and then close it. On a read error it returns what was read so far.
     *
     * @param is : InputStream to be read
     * @return : Result string of input stream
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

    /**
     * returns String if one is present, null otherwise
     */
    public String getUpdateInfo() {
        return updateInfo;
    }

    /**
     * returns String if one is present, null otherwise
     */
    public String getDeviceUpdateUrl() {
        // Null until onSuccess has read the URL.
        return deviceUpdateUrl;
    }

    public boolean getUpdateRequired() {
        return updateRequired;
    }


}
