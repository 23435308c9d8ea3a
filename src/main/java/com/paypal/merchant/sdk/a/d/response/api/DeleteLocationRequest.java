/*
 * Builds a bodiless, authorized DELETE for one merchant location, identified by the id given to
 * the constructor.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceRequest;

public class DeleteLocationRequest extends BearerAuthRequest {

    private String locationId;

    public DeleteLocationRequest(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public String getUrl() {

        String deleteLocationUrl =
                ServerRegistry.getEnvironmentUrl() + "/webapps/hereapi/merchant/v1/locations/%s";
        // The id fills the %s placeholder as is; a null id becomes the text null, giving a path
        // ending in locations/null.
        return String.format(deleteLocationUrl, this.locationId);

    }

    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.DELETE;
    }

    @Override
    public String getBody() {
        return null;
    }
}
