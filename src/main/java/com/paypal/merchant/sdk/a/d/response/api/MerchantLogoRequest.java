/*
 * Builds the GET that fetches a location's logo, whose reply MerchantLogoGetHandler reads.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceRequest;

/**
 * Fetches the logo of a location.
 */
public class MerchantLogoRequest extends BearerAuthRequest {

  private String locationId;

  public MerchantLogoRequest(String locationId) {
    this.locationId = locationId;
  }

  @Override public String getUrl() {
    // Location "L1" gives the environment URL followed by
    // "/webapps/hereapi/merchant/v1/locations/L1/logo".
    return String.format(ServerRegistry.getEnvironmentUrl() + "/webapps/hereapi/merchant/v1/locations/%s/logo", locationId);
  }

  @Override public ServiceRequest.HttpMethod getMethod() {
    return ServiceRequest.HttpMethod.GET;
  }

  /**
   * A GET sends no body.
   */
  @Override public String getBody() {
    return null;
  }
}
