/*
 * Builds the GET that lists the check-in tabs of one location.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServerRegistry;

public class CheckedInClientsRequest extends BearerAuthRequest {

    private String locationId;

    public CheckedInClientsRequest(String locationId) {
        this.locationId = locationId;
    }

    @Override public String getUrl() {
        // Location "L1" gives the environment URL followed by
        // "/webapps/hereapi/merchant/v1/locations/L1/tabs".
        return String.format(ServerRegistry.getEnvironmentUrl() + "/webapps/hereapi/merchant/v1/locations/%s/tabs", locationId);
    }

    @Override public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    /**
     * A GET sends no body.
     */
    @Override public String getBody() {
        return null;
    }
}
