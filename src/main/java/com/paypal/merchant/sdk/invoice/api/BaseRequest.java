/*
 * Supplies the headers, the POST method, one retry and the 15000 timeout that every JSON request
 * subclass shares, so subclasses add only a URL and a body.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.service.ServiceRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for the JSON POST requests in this package.
 * Implement ServiceRequest to support Service requests.
 */
public abstract class BaseRequest implements ServiceRequest {

    private Credentials credentials;

    public BaseRequest() {
        // The credentials are read once here, so a token changed in SDKCore after construction
        // does not reach this request's headers.
        this.credentials = SDKCore.getCredentials();
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call, so a caller can change it without affecting later
        // requests.
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("X-PAYPAL-DEVICE-AUTH-TOKEN", this.credentials.getToken());
        headers.put("X-PAYPAL-REQUEST-DATA-FORMAT", "JSON");
        headers.put("X-PAYPAL-RESPONSE-DATA-FORMAT", "JSON");
        headers.put("X-PAYPAL-APPLICATION-ID", SDKCore.getAppId());
        headers.put("X-PAYPAL-REQUEST-SOURCE", "MPA-DEVICE");
        headers.put("X-PAYPAL-DEVICE-IPADDRESS", "127.0.0.1");

        // CLIENT-AUTH is added only outside test mode; in test mode the map holds just the six
        // headers above.
        if(!SDKCore.isTestMode()){
            headers.put("CLIENT-AUTH", "No Cert");


        }

        return headers;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public int getMaxRetries() {
        return 1;
    }

    @Override
    public int getTimeout() {
        return 15000;
    }
}
