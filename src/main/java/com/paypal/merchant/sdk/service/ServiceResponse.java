/*
 * Holds one HTTP reply: its status code, its raw body bytes, its headers and whether it came over
 * the network. The two shorter constructors fill in status 200 and mark the reply as not from the
 * network.
 */
package com.paypal.merchant.sdk.service;

import org.apache.http.HttpStatus;

import java.util.Collections;
import java.util.Map;

public class  ServiceResponse {
 	 
	 // HTTP status code.
    public final int statusCode;

    // Raw data from the response.
    public final byte[] body;

    /*** Response headers.*/
    public final Map<String, String> headers;

    public final boolean fromNetwork;

    public ServiceResponse(int statusCode, byte[] body, Map<String, String> headers,
                           boolean fromNetwork) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
        this.fromNetwork = fromNetwork;
    }

    public ServiceResponse(byte[] responseData) {
        // Headers default to an empty immutable map, so later puts on this map throw.
        this(HttpStatus.SC_OK, responseData, Collections.<String, String>emptyMap(), false);
    }

    public ServiceResponse(byte[] responseData, Map<String, String> headers) {
        this(HttpStatus.SC_OK, responseData, headers, false);
    }

}
