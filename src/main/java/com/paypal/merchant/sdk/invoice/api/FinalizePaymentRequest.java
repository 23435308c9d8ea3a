/*
 * Builds the JSON body that finalizes a card transaction. The transaction is identified by invoice
 * id and transaction handle, with an action and an optional response code, signature and EMV data.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.currency.StringUtils;
import com.paypal.merchant.sdk.service.ServerRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class FinalizePaymentRequest extends BaseRequest {

    /**
     * Used only as the log tag; the URL is looked up under a different operation name.
     */
    private static final String OPERATION_NAME = "MerchantFinalizePayment";

    private String invoiceId;
    private String txnHandle;
    private String action;
    private String responseCode;
    private String emv;
    private String signature;

    /**
     * This form leaves emv null, so the body carries no emv key.
     */
    public FinalizePaymentRequest(
            String invoiceId,
            String transactionHandle,
            String action,
            String responseCode,
            String signature){

        this.invoiceId = invoiceId;
        this.txnHandle = transactionHandle;
        this.action = action;
        this.responseCode = responseCode;
        this.signature = signature;

    }

    public FinalizePaymentRequest(
            String invoiceId,
            String transactionHandle,
            String action,
            String responseCode,
            String signature,
            String emv){

        this.invoiceId = invoiceId;
        this.txnHandle = transactionHandle;
        this.action = action;
        this.responseCode = responseCode;
        this.signature = signature;
        this.emv = emv;

    }

    @Override
    public String getUrl() {
        return ServerRegistry.getEndpointUrl("MerchantFinalizeTransaction");
    }

    @Override
    public String getBody() {
        JSONObject json = new JSONObject();

        try {
            // In org.json, putting a null value removes the key. A null invoiceId, handle or
            // action is therefore absent from the body rather than sent as null.
            json.put("invoiceId", this.invoiceId);
            json.put("txnHandle", this.txnHandle);
            json.put("action", this.action);

            // Each optional field is added only when StringUtils.isNotEmpty accepts it. For
            // example, a signature string is added, while a null one is left out.
            if(StringUtils.isNotEmpty(this.responseCode)){
                json.put("responseCode", this.responseCode);
            }
            if(StringUtils.isNotEmpty(this.emv)){
                json.put("emv", this.emv);
            }
            if(StringUtils.isNotEmpty(this.signature)) {
                json.put("signature", this.signature);
            }
        } catch (JSONException e) {
            // On failure, the body built so far is still returned.
            SdkLog.error(OPERATION_NAME, e.getMessage());
        }

        return json.toString();
    }
}
