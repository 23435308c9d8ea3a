/*
 * Builds the JSON body for a batch of CAL messages sent to the endpoint registered as CalAddEvent.
 * When the config enables logging, it also adds to three caller-supplied counters and logs the
 * payload and running totals. Call setEvents before getBody, and also setCounters when logging is
 * on, because getBody reads the list and the counters without null checks. A JSON failure is
 * logged and rethrown as SimpleSdkException.
 */
package com.paypal.merchant.sdk.a.d.thread;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.exception.SimpleSdkException;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.invoice.api.BaseRequest;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class CalAddEventRequest extends BaseRequest {

    private CalConfig config;

    private List<CalMessage> events;

    /**
     * Supplied through setCounters, so every request handed the same AtomicLong instances adds to
     * one running total.
     */
    private AtomicLong bytesSent;

    private AtomicLong requestsSent;

    private AtomicLong messagesSent;

    public CalAddEventRequest(CalConfig config) {
        this.config = config;
    }

    @Override
    public int getMaxRetries() {
        return 1;
    }

    @Override
    public String getUrl() {
        return ServerRegistry.getEndpointUrl("CalAddEvent");
    }

    @Override
    public String getBody() {
        try {
            String payload = buildEnvelopePayload();
            if (config.isLoggingEnabled()) {

                // update counters
                requestsSent.incrementAndGet();
                // Counts bytes in the platform default charset, so a multibyte character adds more
                // than one; each call to getBody adds to the totals again.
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

    private String buildEnvelopePayload() throws JSONException {
        // create requestEnvelope
        JSONObject requestEnvelope = new JSONObject();
        requestEnvelope.put("errorLanguage", "en_US");

        JSONObject envelope = new JSONObject();
        envelope.put("requestEnvelope", requestEnvelope);

        // org.json accumulate stores the first event as a single object under CalRemoteEvents and
        // turns the key into an array on the second. One event gives an object, three give an
        // array of three, and an empty list leaves only requestEnvelope.
        for (int i = 0; i <= events.size() - 1; i++) {
            JSONObject o = events.get(i).toJsonObject();
            if (o != null) {
                envelope.accumulate("CalRemoteEvents", o);
            }

            // Counted even when toJsonObject returned null and the event was left out of the
            // payload.
            if (config.isLoggingEnabled()) {
                // update counter
                messagesSent.incrementAndGet();
            }
        }
        return envelope.toString();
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
