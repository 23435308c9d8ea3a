/*
 * Posts a batch of CAL messages as JSON to the environment URL plus a fixed merchant cal path, as
 * a BearerAuthRequest. getBody builds the payload from each message's toFormString object. When
 * logging is enabled it also increments the caller-supplied byte, request and message counters and
 * logs the totals. setEvents, and setCounters when logging is on, must come before getBody; a JSON
 * failure becomes SimpleSdkException.
 */
package com.paypal.merchant.sdk.a.d.thread;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.exception.SimpleSdkException;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceRequest;
import com.paypal.merchant.sdk.a.d.response.api.BearerAuthRequest;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class CalLogRequest extends BearerAuthRequest {

    private CalConfig config;

    private List<CalMessage> events;

    private AtomicLong bytesSent;

    private AtomicLong requestsSent;

    private AtomicLong messagesSent;

    public CalLogRequest(CalConfig config) {
        this.config = config;
    }

    @Override
    public int getMaxRetries() {
        return 1;
    }

    @Override
    public String getUrl() {
        // The path is appended as is, so an environment URL ending in a slash yields a double
        // slash, as in a host URL ending in "/" followed by "/webapps".
        return ServerRegistry.getEnvironmentUrl() + "/webapps/hereapi/merchant/v1/cal";
    }

    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.POST;
    }

    @Override
    public String getBody() {
        try {
            String payload = buildPayload();
            if (config.isLoggingEnabled()) {

                // update counters
                requestsSent.incrementAndGet();
                // Adds the default-charset byte length of the whole payload; calling getBody twice
                // counts the same batch twice.
                bytesSent.addAndGet(payload.getBytes().length);

                SdkLog.debug(CalLogger.logTag, "CALLOG REQUEST: " + payload);
                SdkLog.debug(CalLogger.logTag, "TOTAL BYTES SENT: " + bytesSent);
                SdkLog.debug(CalLogger.logTag, "TOTAL REQUESTS SENT: " + requestsSent);
                SdkLog.debug(CalLogger.logTag, "TOTAL MESSAGES SENT: " + messagesSent);
            }
            return payload;
        } catch (JSONException e) {
            SdkLog.error("PPHSDK", "Problem marshalling cal message to JSON.");
            throw new SimpleSdkException("Problem marshalling cal message to JSON.");
        }
    }

    private String buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();

        // Under the events key, accumulate keeps one event as a plain object and makes an array
        // from the second on; an empty list produces {}.
        for (int i = 0; i <= events.size() - 1; i++) {
            JSONObject o = events.get(i).toFormString();
            if (o != null) {
                payload.accumulate("events", o);
            }

            // Counts every message in the list, including one whose toFormString returned null and
            // was left out.
            if (config.isLoggingEnabled()) {
                // update counter
                messagesSent.incrementAndGet();
            }
        }
        return payload.toString();
    }

    public void setEvents(List<CalMessage> events) {
        this.events = events;
    }

    public void setCounters(AtomicLong byteSent, AtomicLong requestSent, AtomicLong messageSent) {
        this.bytesSent = byteSent;
        this.requestsSent = requestSent;
        this.messagesSent = messageSent;
    }

}
