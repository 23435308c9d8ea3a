/*
 * Sends ServiceRequests through a Volley RequestQueue held by one shared instance, and initialize
 * must create that queue before any submit. submit maps the request method onto Volley's codes and
 * wraps the body in a JsonRequest that returns the raw NetworkResponse. It also installs a retry
 * policy driven by the request's timeout and retry count. The success and error listeners both
 * fill the holder taken from the callback, through deliverResponse or addError, and then call
 * onResponse with it. Requests, responses and errors are all logged, with two header values
 * masked.
 */
package com.paypal.merchant.sdk.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.exception.ServiceException;

import org.apache.http.HttpStatus;

import java.util.Iterator;
import java.util.Map;

/**
 * Service interface implementation that dispatches requests through Volley.
 */
public class VolleyServiceImpl implements ServiceInterface {

    /**
     * Created eagerly; callers reach it only through getInstance.
     */
    private static VolleyServiceImpl INSTANCE = new VolleyServiceImpl();

    private RequestQueue requestQueue;

    public static ServiceInterface getInstance() {
        return INSTANCE;
    }

    @Override
    public void initialize(Context parentContext) {
        // requestQueue is null until this runs, so submit before initialize throws a
        // NullPointerException at requestQueue.add.
        requestQueue = Volley.newRequestQueue(parentContext);
    }

    /**
     * Submit a request to the service for dispatch.
     * @param request    The ServiceRequest instance which drives the request
     * @param callback  The client callback instance, will receive the callback which includes the service response
     */
    @Override
    public void submit(final ServiceRequest request, final ResponseCallback callback) {
        
        // request method codes: 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
        int method = Request.Method.GET;

        // Maps the request's HttpMethod onto Volley's code for it.
        switch(request.getMethod()) {
            case GET:
                method = Request.Method.GET;
                break;
            case POST:
                method = Request.Method.POST;
                break;
            case PUT:
                method = Request.Method.PUT;
                break;
            case DELETE:
                method = Request.Method.DELETE;
                break;
        }

        Response.Listener responseListener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {

                // The bytes are decoded with the platform default charset for logging only, while
                // deliverResponse gets the original bytes. deliveryTime is 0 here, so the log
                // shows "(in 0.0s)".
                String responseBody = new String(response.data);
                long deliveryTime = 0;
                logResponse(response, "onResponse", request.getUrl(), responseBody, deliveryTime);

                if(response.data != null && response.data.length > 0) {
                    // The reply's notModified flag is passed as fromNetwork, so that field is true
                    // here only for a 304 reply.
                    callback.getResponse().deliverResponse(new ServiceResponse(response.statusCode, response.data, response.headers, response.notModified));
                }
                else {
                    // An empty body becomes "{}" for a DELETE or a status of 200. Any other empty
                    // reply, such as a 204 to a POST, delivers nothing, but onResponse still fires
                    // with the holder unchanged.
                    if(request.getMethod() == ServiceRequest.HttpMethod.DELETE || response.statusCode == HttpStatus.SC_OK) {
                        callback.getResponse().deliverResponse(new ServiceResponse(response.statusCode, "{}".getBytes(), response.headers, response.notModified));
                    }
                }
                // Runs on every success, whether or not anything was delivered.
                callback.onResponse(callback.getResponse());
            }
        };

        // Error path. If the error carries a network response, its status, body and headers are
        // forwarded. Otherwise nothing is delivered and the failure is recorded as an error, so
        // the holder stays unsuccessful.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(error.networkResponse != null) {
                    // Decoded for the log only; the holder receives the raw error bytes.
                    String errorMessage = new String(error.networkResponse.data);
                    long deliveryTime = 0;

                    logErrorResponse(request, "onErrorResponse", errorMessage, deliveryTime);
                    callback.getResponse().deliverResponse(new ServiceResponse(error.networkResponse.statusCode, error.networkResponse.data, error.networkResponse.headers, error.networkResponse.notModified));
                }
                else {
                    long deliveryTime = 0;
                    logErrorResponse(request, "onErrorResponse", "[NONE RECEIVED", deliveryTime);
                    SdkLog.debug("PPSDK", "RESPONSE BODY: [NONE RECEIVED]");
                    // String.valueOf(error) gives the error's toString, which is used as the
                    // detail text.
                    callback.getResponse().addError(new ServiceException("-1", "NO RESPONSE RECEIVED", String.valueOf(error)));
                }
                // Called on both branches, so the callback hears once for each failure that
                // reaches this listener.
                callback.onResponse(callback.getResponse());
            }
        };

        String body = request.getBody();
        logRequest(request, "submit", body);

        // parseNetworkResponse keeps the whole NetworkResponse as the result, so the success
        // listener gets the status, raw bytes and headers rather than parsed JSON. getHeaders
        // supplies the request's own map each time the request is sent.
        JsonRequest volleyRequest = new JsonRequest<ServiceRequest>(method, request.getUrl(), body, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return request.getHeaders();
            }

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

        };

        // enforce request specific timeouts
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(request.getTimeout(), request.getMaxRetries(),
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) {
            // Volley reads the timeout for each attempt from here, so every attempt gets the
            // request's full timeout rather than a value grown by the backoff multiplier.
            @Override
            public int getCurrentTimeout() {
                return request.getTimeout();
            }

            // Always reports the request's maximum, while the parent keeps its own counter to
            // decide when attempts run out.
            @Override
            public int getCurrentRetryCount() {
                return request.getMaxRetries();
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {

                // The parent handler runs first and throws once no attempt remains; nothing below
                // is then reported. Otherwise the failure is reported and Volley sends it again.
                super.retry(error);

                // The branches below record a ServiceException on the holder, and each retry that
                // gets this far adds one more entry.
                NetworkResponse networkResponse = error.networkResponse;

                if(networkResponse != null && getCurrentRetryCount() < request.getMaxRetries()) {
                    String status_code = String.valueOf(networkResponse.statusCode);
                    String error_msg = "ATTEMPTING NETWORK RETRY ....";
                    String error_detail = new String(networkResponse.data);
                    callback.getResponse().addError(new ServiceException(status_code, error_msg, error_detail));
                } else if(networkResponse != null && getCurrentRetryCount() >= request.getMaxRetries()) {
                    String status_code = String.valueOf(networkResponse.statusCode);
                    String error_msg = "MAX NETWORK RETRIES REACHED";
                    String error_detail = new String(networkResponse.data);
                    callback.getResponse().addError(new ServiceException(status_code, error_msg, error_detail));
                }
                else if(error != null && error.getCause() != null)  {
                    String status_code = "-1";
                    String error_msg = "ERROR DURING NETWORK RETRY";
                    String error_detail = error.getCause().toString();
                    callback.getResponse().addError(new ServiceException(status_code, error_msg, error_detail));
                }
                else {
                    String status_code = "-1";
                    String error_msg = "ERROR DURING NETWORK RETRY";
                    String error_detail = "no error cause available";
                    callback.getResponse().addError(new ServiceException(status_code, error_msg, error_detail));
                }
            }
        });

        // The queue sends requests on its own threads and calls the listeners through Volley's
        // delivery executor.
        requestQueue.add(volleyRequest);
    }

    @Override
    public boolean isBusy() {
        // Always false, so callers are never told to wait before submitting.
        return false;
    }

    /**
     * log response data to debugging io
     * @param response      the response
     * @param method        calling method name
     * @param requestUrl    calling url
     * @param data          response body as string
     * @param deliveryTime  delivery time in milliseconds
     */
    private void logResponse(NetworkResponse response, String method, String requestUrl, String data, long deliveryTime) {

        SdkLog.debug("PPSDK", "RESPONSE BODY: " + data);
        String className = response.getClass().getName();
        String url = requestUrl;
        // Converts milliseconds to seconds, so 1500 gives "1.5", and the 0 that callers pass gives
        // "0.0".
        String formattedTime = Double.toString(deliveryTime / 1000.0);
        String headers = formatHeaders(response.headers);
        StringBuilder msg = new StringBuilder().append("\n").append("--- ").append(className).append(" ").append(url).append(" (in ").append(formattedTime);
        msg.append("s) \n\n");
        msg.append("Headers: ").append(headers).append("\n\n");
        msg.append("Data: ").append(data);

        // Sent at Verbose level, and className here is the NetworkResponse class, not the request
        // class.
        SdkLog.logRemote(SdkLog.LogLevel.Verbose, "ServiceInterfaceVolleyImpl", 0, method, className, 0, msg.toString());
    }

    /**
     * log an error response
     * @param request       the failed request
     * @param method        the calling method name
     * @param data          the response body
     * @param deliveryTime  delivery time in milliseconds
     */
    private void logErrorResponse(final ServiceRequest request, String method, String data, long deliveryTime) {
        SdkLog.debug("PPSDK", "RESPONSE BODY: " + data);
        // For errors the headers logged are those of the request, not those of the reply.
        String className = request.getClass().getName();
        String url = request.getUrl();
        String formattedTime = Double.toString(deliveryTime / 1000.0);
        String headers = formatHeaders(request.getHeaders());
        StringBuilder msg = new StringBuilder().append("\n").append("--- ").append(className).append(" ").append(url).append(" (in ").append(formattedTime);
        msg.append("s) \n\n");
        msg.append("Headers: ").append(headers).append("\n\n");
        msg.append("Data: ").append(data);
        SdkLog.logRemote(SdkLog.LogLevel.Error, "ServiceInterfaceVolleyImpl", 0, method, className, 0, msg.toString());
    }

    /**
     * log a request
     * @param request       the request instance
     * @param method        the calling method name
     * @param data          the request data
     */
    private void logRequest(final ServiceRequest request, final String method, final String data) {
        SdkLog.debug("PPHSDK", "Request payload: " + data);
        String className = request.getClass().getName();
        String url = request.getUrl();
        String httpType = request.getMethod().toString();
        String headers = formatHeaders(request.getHeaders());
        // Produces a line such as "--- submit (POST <url>)".
        StringBuilder msg = new StringBuilder().append("\n").append("--- ").append(method).append(" (").append(httpType).append(" ").append(url).append(")");
        msg.append("\n\n");
        msg.append("Headers: ").append(headers).append("\n\n");
        msg.append("Data: ").append(data);
        SdkLog.logRemote(SdkLog.LogLevel.Verbose, "ServiceInterfaceVolleyImpl", 0, method, className, 0, msg.toString());
    }

    /**
     * format headers for logging (remove redactable data)
     * @param headers   the headers map
     * @return          formatted string
     */
    private String formatHeaders(final Map<String, String> headers) {
        StringBuilder headerDescription = new StringBuilder().append("{\n");
        String headerValue;
        // The update clause adds a newline after each entry, so each header sits on its own line
        // between the braces, and an empty map gives "{\n\n}".
        for(Iterator<Map.Entry<String, String>> i = headers.entrySet().iterator(); i.hasNext() ; headerDescription.append("\n")) {
            Map.Entry<String, String> header = i.next();
            headerValue = header.getValue();
            // Key matching is exact and case-sensitive, and only these two names have their values
            // replaced.
            if (header.getKey().equals("X-PAYPAL-DEVICE-AUTH-TOKEN") || header.getKey().equals("Authorization")) {
                headerValue = "[-REDACTED-]";
            }
            headerDescription.append("  ");
            headerDescription.append(header.getKey());
            headerDescription.append(" = ");
            headerDescription.append(headerValue);
        }
        headerDescription.append("\n}");
        return headerDescription.toString();
    }
}
