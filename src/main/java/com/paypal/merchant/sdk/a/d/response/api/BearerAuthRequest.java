/*
 * Base for requests that authenticate with the bearer token from SDKCore credentials. It allows
 * one retry and uses a 10000 timeout; subclasses supply the URL, method and body.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.service.ServiceRequest;

import java.util.HashMap;
import java.util.Map;

public abstract class BearerAuthRequest implements ServiceRequest {

  @Override
  public Map<String, String> getHeaders() {
    HashMap<String, String> headers = new HashMap<String, String>();

    // The token is read on every call, so a replaced token applies to the next request. This is
    // the only header set.
    headers.put("Authorization", "Bearer " + SDKCore.getCredentials().getToken());
    return headers;
  }

  @Override
  public int getMaxRetries() {
    return 1;
  }

  @Override
  public int getTimeout() {
    return 10000;
  }
}
