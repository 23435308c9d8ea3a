/*
 * POSTs the card reader's initial KSN and its three signed certificates, read by name from an
 * EmvKeysTransport, to a fixed reader-keys path. It relies on BearerAuthRequest for the bearer
 * header and retry settings.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.impl.data.EmvKeysTransport;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.currency.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the card reader's key certificates.
 */
public class CardReaderKeysRequest extends BearerAuthRequest {

  private final String environment = SDKCore.getStage();

  private EmvKeysTransport keyProvider;

  public CardReaderKeysRequest(EmvKeysTransport keyProvider) {
    this.keyProvider = keyProvider;
  }

  @Override
  public String getUrl() {
    // The path is constant, so no device or location id varies per request.
    String path = String.format("/webapps/hereapi/merchant/v1/cardReaderDevice/MIURA/M000/keys");
    return ServerRegistry.getEnvironmentUrl() + path;
  }

  @Override
  public HttpMethod getMethod() {
    return HttpMethod.POST;
  }

  @Override
  public String getBody() {
    JSONObject jsonRequestObject = new JSONObject();
    try {
      // Stored key names are renamed on the wire: "init_KSN" is sent as "initialKSN", and the
      // three certificate names keep their own names.
      jsonRequestObject.put("initialKSN", keyProvider.getKeyValue("init_KSN"));
      jsonRequestObject.put("signedKeyLoadingCert", keyProvider.getKeyValue("signedKeyLoadingCert"));
      jsonRequestObject.put("signedTerminalCert", keyProvider.getKeyValue("signedTerminalCert"));
      jsonRequestObject.put("signedProductSigningCert", keyProvider.getKeyValue("signedProductSigningCert"));
    } catch (JSONException e) {
      SdkLog.error("PPHSDK", e.getMessage());
    }
    return jsonRequestObject.toString();
  }
}
