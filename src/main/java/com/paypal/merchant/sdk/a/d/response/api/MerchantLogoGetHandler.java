package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.core.MerchantLogoImpl;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

/**
 * Handles the response for the get request for a logo.
 */
public class MerchantLogoGetHandler extends JsonResponseHandler {

  private MerchantLogo logo;

  public MerchantLogoGetHandler() {

  }

  /**
   * The body is not read; the logo records only the outcome, "Success" or "Failure".
   */
  @Override public void onSuccess(JSONObject json) {
    logo = new MerchantLogoImpl("Success");
    success = true;
  }

  @Override public void onError(ServiceResponse response) {
    logo = new MerchantLogoImpl("Failure");
    success = false;
  }

  /**
   * Null if no response was delivered or the body could not be parsed as JSON.
   */
  public MerchantLogo getLogo() {
    return logo;
  }
}
