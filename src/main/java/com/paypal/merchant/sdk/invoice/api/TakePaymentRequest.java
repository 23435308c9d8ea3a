/*
 * Assembles the take-payment body from an invoice: buyer name, optional card data, signature and
 * check-in id, device location, and payment totals. The optional parts come from the constructor
 * and setters, which must be called before getBody to take effect.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.service.ServerRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class TakePaymentRequest extends BaseRequest {
    private static final String OPERATION_NAME = "MerchantTakePaymentRequest";
    private InvoiceImpl invoice;
    private SecureCreditCard creditCard = null;
    private String checkinId = null;
    private String signature;


    /**
     * Even with a card, its data is sent only when the invoice's payment method is credit card.
     */
    public TakePaymentRequest(InvoiceImpl invoice, SecureCreditCard card) {
        this.invoice = invoice;
        this.creditCard = card;
        this.signature=null;
    }

    public TakePaymentRequest(InvoiceImpl invoice) {
        this.invoice = invoice;
        this.creditCard=null;
        this.signature=null;
    }

    public void setCheckinId(String id) {
        this.checkinId = id;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String getUrl() {
        return ServerRegistry.getEndpointUrl("MerchantTakePayment");
    }

    @Override
    public String getBody() {
        JSONObject json = new JSONObject();

        try {
            JSONObject jObj = new JSONObject().put("errorLanguage", "en_US");
            json.put("requestEnvelope", jObj);

            // putOpt skips null names, so a buyer without a first or last name has no key for it.
            json.putOpt("firstName", this.invoice.getBuyerInfo().getFirstName());
            json.putOpt("lastName", this.invoice.getBuyerInfo().getLastName());
            json.put("email", "noreply@pos.example");

            // Card data goes in only when there is both a card and a credit-card payment method.
            // An invoice paid another way sends no secureData even if a card was given.
            if (this.creditCard != null && invoice.getPaymentMethod().getMethod() == PaymentMethod.CREDITCARD.getMethod()) {
                if (this.creditCard.getEncryptionMode() == SecureCreditCard.EncryptionMode.Encrypted) {
                    // An encrypted card sends the card's own secure data value as secureData.
                    json.put("secureData", this.creditCard.getSecureData());
                } else {
                    // Otherwise, a keyed entry is built from the raw number, expiry date and CVV.
                    JSONObject secureData = new JSONObject();
                    secureData.put("type", "key");
                    secureData.put("acct", this.creditCard.getRawCardNumber());
                    secureData.put("expdate", this.creditCard.getExpiryDate());
                    secureData.put("cvv2", this.creditCard.getCVVNumber());
                    json.put("secureData", secureData);
                }
            }
            if (this.signature != null) {
                json.put("signature", signature);
            }
            if (this.checkinId != null) {
                json.put("checkinId", this.checkinId);
            }

            double latitude = SDKCore.getLatitude();
            double longitude = SDKCore.getLongitude();

            JSONObject jsonLocation = new JSONObject();
            // Location is left out only when both coordinates are exactly 0.0. Latitude 0.0 with
            // longitude 12.5 is still sent, as "0.0" and "12.5".
            if (0.0 != longitude || 0.0 != latitude) {
                // coordinates are sent as strings
                jsonLocation.put("longitude", String.valueOf(longitude));
                jsonLocation.put("latitude", String.valueOf(latitude));
                json.put("location", jsonLocation);
            }

            json.put("paymentType", this.invoice.getPaymentMethod().getMethod());
            json.put("currency", this.invoice.getMerchant().getMerchantCurrency());
            // The grand total is converted with doubleValue and sent as a JSON number.
            json.put("total", this.invoice.getGrandTotal().doubleValue());
            json.put("invoiceId", this.invoice.getId());
        } catch (JSONException e) {
            // The error is logged, and whatever was built before it is returned.
            SdkLog.error(OPERATION_NAME, e.getMessage());
        }
        return json.toString();
    }
}
