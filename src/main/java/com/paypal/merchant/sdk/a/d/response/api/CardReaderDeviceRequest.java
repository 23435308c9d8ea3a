/*
 * Builds a bodiless GET request that asks the server about a card reader device, with
 * authorization taken from the BearerAuthRequest parent. The URL path has fixed segments, a fixed
 * country value and the SDK stage.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceRequest;

/**
 * This class is responsible for making a CardReaderDevice Request.
 */
public class CardReaderDeviceRequest extends BearerAuthRequest {

    /**
     * Read once when the request object is constructed, so a stage change after that is not
     * reflected in getUrl.
     */
    private final String environment = SDKCore.getStage();

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getUrl()
     */
    @Override
    public String getUrl() {
        String request = String.format("/webapps/hereapi/merchant/v1/cardReaderDevice/%s/%s?country=%s&environment=%s",
                                       "miura", "M000", "GB", environment);
        // The formatted path is relative, and the ServerRegistry environment URL is prepended to
        // it on each call.
        return ServerRegistry.getEnvironmentUrl() + request;
    }


    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getMethod()
     */
    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.GET;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getBody()
     */
    @Override
    public String getBody() {
        return null;
    }
}
