/*
 * Base for handlers of JSON service replies. deliverResponse keeps the raw reply and reads
 * responseEnvelope.ack and the correlation id. On Success it calls the subclass parse; on any
 * other ack it records errors from the error array and calls onError. Subclasses fill in parse and
 * onError and may override handleErrors.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.PayPalHereSDK;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ResponseHolder;
import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.a.d.response.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	Can be used as a base for JSON based Service handlers.
 */
public abstract class JsonResponseHandler extends BaseResponse implements
		ResponseHolder<JSONObject, ServiceResponse> {
	private String correlationId;
	protected ServiceResponse rawResponse;

	@Override
	public ServiceResponse getResponse() {
		return rawResponse;
	}

	@Override
	public void deliverResponse(ServiceResponse response) {
		rawResponse = response;
		try {
			JSONObject rootObject = new JSONObject(new String(response.body));
			JSONObject responseEnvelope = rootObject
					.getJSONObject("responseEnvelope");

			// A body that is not JSON, or that lacks responseEnvelope or ack, lands in the outer
			// catch, which records 01034 and calls neither parse nor onError.
			String ack = responseEnvelope.getString("ack");
			String correlationInfo = responseEnvelope
					.optString("correlationId");
			setCorrelationId(correlationInfo);
			if (!ack.equals("Success")) {
				try {
					JSONArray errors = rootObject.getJSONArray("error");
					if (errors.length() == 0) {
						addError(new ServiceException(
								"-1",
								"We received an failure response, with no error details in the payload.",
								""));
					} else {
						handleErrors(errors);
					}
				} catch (JSONException e) {
					// Reached when the failed reply has no error array; the onError call below
					// still runs.
					addError(new ServiceException("01034",
							"Error parsing JSON failure message", null));
				}
				// success is set false here
				onError(response);
			} else {
				parse(rootObject);
			}
		} catch (JSONException e1) {
			addError(new ServiceException("01034",
					"Error parsing JSON response!", null));
			SdkLog.error("PPHSDK", "Error parsing JSON response!");
		}

	}

	/** Reads the fields of a reply whose ack is Success. */
	protected abstract void parse(JSONObject json);

	/** Runs after the errors of a failed reply have been recorded. */
	protected abstract void onError(ServiceResponse response);

	/**
	 * Basic error processing. Can be overridden if needed.
	 */
	protected void handleErrors(JSONArray errors) {
		try {
			int limit = errors.length();
			for (int i = 0; i < limit; i++) {
				JSONObject jo = errors.getJSONObject(i);
				// A missing errorId or message throws and ends the loop, keeping the errors added
				// before it.
				String code = jo.getString("errorId");
				String message = jo.getString("message");
				String parameter = jo.optString("parameter", "");
				// Any message containing Authentication failed notifies the SDK listeners and is
				// recorded under code 520003 in place of the server errorId.
				if (message != null
						&& message.indexOf("Authentication failed") >= 0) {
					PayPalHereSDK.notifyAuthenticationListeners();
					addError(new ServiceException(
							"520003",
							message, parameter));
				} else {
					addError(new ServiceException(code, message, parameter));
				}
			}
		} catch (JSONException e) {
			SdkLog.error("PPHSDK", "Error parsing JSON failure info!");
		}
	}

	@Override
	public String getCorrelationId() {
		return correlationId;
	}

	@Override
	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

}
