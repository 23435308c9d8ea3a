/*
 * Wraps the whole reply in an EmvKeysTransport as the reader configuration and marks the call
 * successful without checking any field.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.impl.data.EmvKeysTransport;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

public class InitReaderResponse extends JsonResponseHandler {

    private EmvKeysTransport readerConfig;

    @Override
    public void parse(JSONObject json){
        this.readerConfig = new EmvKeysTransport(json);
        this.success = true;
    }

    @Override
    public void onError(final ServiceResponse serviceResponse) {
        success = false;
    }

    /**
     * Null until parse has run.
     */
    public EmvKeysTransport getReaderConfig(){
        return this.readerConfig;
    }
}
