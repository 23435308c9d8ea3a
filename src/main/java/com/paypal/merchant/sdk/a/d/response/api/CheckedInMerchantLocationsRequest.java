/*
 * Builds the GET that lists all of the merchant's check-in locations.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServerRegistry;

public class CheckedInMerchantLocationsRequest extends BearerAuthRequest {

    public CheckedInMerchantLocationsRequest() {
    }

    @Override public String getUrl() {
        // No location id is needed: the URL is the same for every call.
        return ServerRegistry.getEnvironmentUrl() + "/webapps/hereapi/merchant/v1/locations";
    }

    @Override public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override public String getBody() {
        return null;
    }
}
