/*
 * Sends the reader's key-loading data to the reader initialization endpoint. It copies five named
 * values from the given EmvKeysTransport into a flat JSON body.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.impl.data.EmvKeysTransport;
import com.paypal.merchant.sdk.service.ServerRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class InitReaderRequest extends BaseRequest {

    private static final String OPERATION_NAME = "MerchantInitReaderRequest";
    private EmvKeysTransport readerConfig;

    public InitReaderRequest(EmvKeysTransport readerConfig){
        this.readerConfig = readerConfig;
    }

    @Override
    public String getUrl() {
        return ServerRegistry.getEndpointUrl("MerchantInitReader");
    }

    @Override
    public String getBody() {
        JSONObject json = new JSONObject();
        try {
            // Values are fetched by the same key names used in the body. A null from getKeyValue
            // drops that key, because org.json's put removes keys with null values.
            json.put("dukptChannel", this.readerConfig.getKeyValue("dukptChannel"));
            json.put("init_KSN", this.readerConfig.getKeyValue("init_KSN"));
            json.put("signedKeyLoadingCert", this.readerConfig.getKeyValue("signedKeyLoadingCert"));
            json.put("signedTerminalCert", this.readerConfig.getKeyValue("signedTerminalCert"));
            json.put("signedProductSigningCert", this.readerConfig.getKeyValue("signedProductSigningCert"));
        } catch (JSONException e) {
            // The error is logged, and the partly built body is returned.
            SdkLog.error("PPHSDK", e.getMessage());
        }

        return json.toString();
    }
}
