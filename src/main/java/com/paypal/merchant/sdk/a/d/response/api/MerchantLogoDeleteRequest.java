/*
 * Builds the DELETE that removes a location's logo image.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceRequest;

/**
 * Attempts to delete the current image used as the logo for a location.
 */
public class MerchantLogoDeleteRequest extends BearerAuthRequest {

    private String locationId;

    public MerchantLogoDeleteRequest(String locationId) {
        this.locationId = locationId;
    }

    @Override public String getUrl() {
        // This is the same URL as MerchantLogoRequest; only the method differs. Location "L1"
        // gives ".../webapps/hereapi/merchant/v1/locations/L1/logo".
        return String.format(ServerRegistry.getEnvironmentUrl() + "/webapps/hereapi/merchant/v1/locations/%s/logo", locationId);
    }

    @Override public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.DELETE;
    }

    /**
     * A DELETE here sends no body.
     */
    @Override public String getBody() {
        return null;
    }
}
