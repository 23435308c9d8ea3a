package com.paypal.merchant.sdk.a.d.response.api;

import android.graphics.BitmapFactory;
import android.util.Base64;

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
   * The logo records the outcome, "Success" or "Failure", and the image: the reply's "logo" holds
   * it as the Base64 PNG text it was uploaded as, and a location without a logo answers none.
   */
  @Override public void onSuccess(JSONObject json) {
    MerchantLogoImpl merchantLogo = new MerchantLogoImpl("Success");
    String image = json.optString("logo", null);
    if (image != null) {
      byte[] png = Base64.decode(image, Base64.DEFAULT);
      merchantLogo.setMerchantLogo(BitmapFactory.decodeByteArray(png, 0, png.length));
    }
    logo = merchantLogo;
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
