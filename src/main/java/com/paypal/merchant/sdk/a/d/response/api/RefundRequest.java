/*
 * Builds an authorized POST that refunds a sale by id, with a JSON body giving the amount and the
 * merchant's currency. The body is built anew on each getBody call, and it is null if building
 * fails.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceRequest;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for handling a Refund Request.
 */
public class RefundRequest extends BearerAuthRequest {
    private String saleId;
    /**
     * Must be non-null, since getBody calls toPlainString on it.
     */
    private BigDecimal amount;

    public RefundRequest(String saleId, BigDecimal amount) {
        this.amount = amount;
        this.saleId = saleId;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getUrl()
     */
    @Override
    public String getUrl() {
        // On the server in use (Live is https://api.paypal.com). The sale id is inserted without
        // URL encoding.
        String refundUrl = "/v1/payments/sale/%s/refund";
        return ServerRegistry.getEnvironmentUrl() + String.format(refundUrl, this.saleId);
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getMethod()
     */
    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.POST;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getBody()
     */
    @Override
    public String getBody() {

        JSONObject refundRequest = new JSONObject();

        try {
            JSONObject amount = new JSONObject();
            // toPlainString avoids exponent notation, so new BigDecimal("1E+1") is sent as "10",
            // and 12.50 keeps its trailing zero as "12.50". The total is sent as a JSON string.
            amount.put("total", this.amount.toPlainString());
            // The currency is read from SDKCore each time the body is built, not when the request
            // is constructed.
            amount.put("currency", SDKCore.getMerchantCurrency());

            refundRequest.put("amount", amount);
            refundRequest.put("is_non_platform_transaction", "yes");
        } catch (JSONException e) {
            e.printStackTrace();
            SdkLog.error("PPHSDKS", "Error while creating payload for refund request");
            // Returns null rather than a partial body.
            return null;
        }
        return refundRequest.toString();
    }
}
