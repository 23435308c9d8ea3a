/*
 * Builds the refresh-token POST to the OpenID Connect token service. The constructor joins the
 * client id and secret as id:secret and Base64-encodes them once for an HTTP Basic Authorization
 * header. The refresh token goes into a form-encoded body. The class implements ServiceRequest
 * directly rather than extending BearerAuthRequest, supplies its own headers, and reports zero
 * retries and a timeout value of 10000.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * This class is responsible for handling a refreshToken Request.
 */
public class RefreshTokenRequest implements ServiceRequest {

    private String clientId;
    private String clientSecret;
    private String refreshToken;
    private byte[] encodedCredentials;

    public RefreshTokenRequest(String clientId, String clientSecret, String refreshToken) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
        // Id "a" and secret "b" give "a:b", which encodes to "YTpi"; getBytes uses the platform
        // default charset.
        this.encodedCredentials =
                Base64.encodeBase64((this.clientId + ":" + this.clientSecret).getBytes());
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getUrl()
     */
    @Override
    public String getUrl() {
        return ServerRegistry.getEnvironmentUrl()
                + "/webapps/auth/protocol/openidconnect/v1/tokenservice";
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getMethod()
     */
    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.POST;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getHeaders()
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // The encoded id:secret pair is sent with the Basic scheme.
        headers.put("Authorization", "Basic " + new String(this.encodedCredentials));
        headers.put("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
        return headers;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getBody()
     */
    @Override
    public String getBody() {
        // The token is inserted without URL encoding, so token abc gives
        // grant_type=refresh_token&refresh_token=abc.
        String formatBody = "grant_type=refresh_token&refresh_token=%s";
        return String.format(formatBody, this.refreshToken);
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getMaxRetries()
     */
    @Override
    public int getMaxRetries() {
        // Reports zero to whatever reads getMaxRetries.
        return 0;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getTimeout()
     */
    @Override
    public int getTimeout() {
        return 10000;
    }
}
