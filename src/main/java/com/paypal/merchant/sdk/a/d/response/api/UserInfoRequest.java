package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceRequest;

/**
 * This class is responsible for handling an UserInfo request.
 */
public class UserInfoRequest extends BearerAuthRequest {

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getUrl()
     */
    @Override
    public String getUrl() {
        // The schema is fixed to openid in the query string, and the request is a GET with no
        // body.
        return ServerRegistry.getEnvironmentUrl()
        + "/webapps/auth/protocol/openidconnect/v1/userinfo?schema=openid";
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getMethod()
     */
    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.GET;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getBody()
     */
    @Override
    public String getBody() {
        return null;
    }

}
