/*
 * Builds the POST that trades an authorization code for tokens: the client id and secret go in a
 * Basic Authorization header and the code goes in a form-encoded body. The reply to it is read by
 * AccessTokenHandler.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Request for exchanging an authorization code for an access token.
 */
public class AuthCodeTokenRequest implements ServiceRequest {

  private String clientId;
  private String clientSecret;
  private String authCode;
  private byte[] encodedCredentials;

  public AuthCodeTokenRequest(String clientId, String clientSecret, String authCode) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.authCode = authCode;
    // The credentials are encoded once, here. For example, id "abc" and secret "xyz" give
    // "abc:xyz", so the header is "Basic YWJjOnh5eg==".
    encodedCredentials = Base64.encodeBase64((clientId + ":" + this.clientSecret).getBytes());
  }

  @Override public String getUrl() {
    return ServerRegistry.getEnvironmentUrl() + "/webapps/auth/protocol/openidconnect/v1/tokenservice";
  }

  @Override public HttpMethod getMethod() {
    return HttpMethod.POST;
  }

  @Override public Map<String, String> getHeaders() {
    Map headerMap = new HashMap();
    headerMap.put("Authorization", "Basic " + new String(encodedCredentials));
    headerMap.put("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
    return headerMap;
  }

  @Override public String getBody() {
    // An auth code "Q1" gives the body "grant_type=authorization_code&code=Q1".
    return String.format("grant_type=authorization_code&code=%s", authCode);
  }

  @Override public int getMaxRetries() {
    // Unlike BearerAuthRequest, which allows one retry, this request is never retried.
    return 0;
  }

  @Override public int getTimeout() {
    return 10000;
  }
}
