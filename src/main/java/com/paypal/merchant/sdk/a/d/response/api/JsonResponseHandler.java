package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ResponseHolder;
import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.a.d.response.BaseResponse;
import com.paypal.merchant.sdk.currency.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for any JSON response handler. It takes care of parsing a network response to a JSON object and either
 * passes the object to the derived class to process it or records the error reported in the response and signals
 * this to the derived class.
 */
public abstract class JsonResponseHandler extends BaseResponse implements ResponseHolder<JSONObject, ServiceResponse> {

    protected ServiceResponse response;
    private String correlationId;

    @Override
    public ServiceResponse getResponse() {
        return response;
    }

    /**
     * When the body parses, exactly one of onError or onSuccess runs. A non-JSON body, or an error
     * object lacking errorType or correlationId, only sets the exception and calls neither.
     */
    @Override public void deliverResponse(ServiceResponse response) {
        this.response = response;

        try {
            JSONObject responseJson = new JSONObject(new String(response.body));

            // did we get an APPLICATION error??
            String errorCode = responseJson.optString("errorCode", null);

            // A missing or empty errorCode counts as success.
            if ((errorCode != null) && (errorCode.length() > 0)) {
                String errorType = responseJson.getString("errorType");
                String message = responseJson.optString("message");
                String developerMessage = responseJson.optString("developerMessage");
                String debugId = responseJson.getString("correlationId");

                setCorrelationId(debugId);

                // An "Invalid Token" message also alerts the authentication listeners and is
                // reported under code 520003.
                if (null != message && message.indexOf("Invalid Token") >= 0) {
                    PayPalHereSDK.notifyAuthenticationListeners();
                    addError(new ServiceException("520003", errorType, message, developerMessage));
                } else {
                    addError(new ServiceException(response, errorCode, errorType, message, developerMessage, null));
                }

                onError(response);
            } else {
                onSuccess(responseJson);
            }
        } catch (JSONException e) {
            String devMsg = "Error parsing JSON.";
            addError(new ServiceException("-1", devMsg, null));

            String msg = "Error parsing JSON response string.";
            SdkLog.error("PPHSDK", msg);
        }
    }

    /** Reads the fields of a reply that carries no errorCode. */
    protected abstract void onSuccess(JSONObject json);

    /** Runs after the error of a reply has been recorded. */
    protected abstract void onError(ServiceResponse response);

    @Override public String getCorrelationId() {
        return correlationId;
    }

    @Override public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }
}
