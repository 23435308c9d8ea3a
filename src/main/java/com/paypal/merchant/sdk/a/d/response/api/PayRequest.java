/*
 * Builds the JSON body for an authenticated POST that pays an invoice, either against an open tab
 * or with a card. The branch taken depends on the invoice's payment method at the moment getBody
 * runs, not on which constructor was used, so the tab id or card supplied must match that method.
 * A card is encoded as a chip read, a swipe or a keyed entry, chosen from its encryption mode and
 * secure data. An optional signature can be set before the body is built.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.core.CardReadResult;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.service.ServiceRequest.HttpMethod;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.currency.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRequest extends BearerAuthRequest {
  private InvoiceImpl invoice;
  private SecureCreditCard card;
  /**
   * a flag to check whether to use the tab as payment or not
   */
  private boolean tabPayment;
  private String tabId;
  /**
   * Optional, because putOpt below leaves the key out while this is null.
   */
  private String signature;

  public PayRequest(InvoiceImpl invoice, SecureCreditCard card) {
    this.invoice = invoice;
    this.tabPayment = false;
    this.card = card;
  }

  /**
   * This constructor leaves card null, so it only works when the invoice's payment method is not
   * CREDITCARD.
   */
  public PayRequest(InvoiceImpl invoice, String tabId) {
    this.invoice = invoice;
    this.tabId = tabId;
    this.tabPayment = true;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  @Override
  public String getUrl() {
    return ServerRegistry.getEnvironmentUrl() + "/webapps/hereapi/merchant/v1/pay";
  }

  @Override
  public HttpMethod getMethod() {
    return HttpMethod.POST;
  }

  @Override
  public String getBody() {
    JSONObject payload = new JSONObject();
    try {
      String paymentType;
      // Any method other than CHECKIN is labelled card, but card details are added only for
      // CREDITCARD. Other methods send just the type, the invoice id and the optional signature.
      if (invoice.getPaymentMethod() == PaymentMethod.CHECKIN) {
        paymentType = "tab";
      } else {
        paymentType = "card";
      }
      payload.put("paymentType", paymentType);
      payload.put("invoiceId", invoice.getId());
      payload.putOpt("signature", signature);
      if (invoice.getPaymentMethod() == PaymentMethod.CHECKIN) {
        payload.put("tabId", tabId);
      } else if (invoice.getPaymentMethod() == PaymentMethod.CREDITCARD) {
        JSONObject cardPayload = new JSONObject();
        JSONObject secureData = card.getSecureData();
        // Encrypted data with a non-empty emv value is sent as a chip read, and encrypted data
        // without one as a swipe. Anything else, including unencrypted cards or missing secure
        // data, is sent as keyed entry.
        if (card.getEncryptionMode() == SecureCreditCard.EncryptionMode.Encrypted && secureData != null) {
          String emvData = secureData.optString("emv");
          if (StringUtils.isNotEmpty(emvData)) {
            JSONObject readerPayload = new JSONObject();
            // serial here and datetime below are required, and getString throws if either is
            // absent, which ends in a null body.
            readerPayload.put("readerSerialNumber", secureData.getString("serial"));
            readerPayload.put("vendor", "Miura");

            cardPayload.put("reader", readerPayload);
            cardPayload.put("inputType", "chip");
            cardPayload.put("emvData", emvData);
            // Both flags default to false when absent.
            cardPayload.put("signatureRequired", secureData.optBoolean("signaturePresent", false));
            cardPayload.put("pinPresent", secureData.optBoolean("pinPresent", false));

            payload.put("dateTime", secureData.getString("datetime"));

          } else {
            cardPayload.put("inputType", "swipe");
            // track1 is required, because get throws if it is absent. track2, track3, mp and
            // mpstatus are copied only when present and not JSON null.
            cardPayload.put("track1", secureData.get("track1"));

            if (!secureData.isNull("track2")) {
              cardPayload.put("track2", secureData.get("track2"));
            }
            if (!secureData.isNull("track3")) {
              cardPayload.put("track3", secureData.get("track3"));
            }
            if (!secureData.isNull("mp")) {
              cardPayload.put("magnePrint", secureData.get("mp"));
            }
            if (!secureData.isNull("mpstatus")) {
              cardPayload.put("magnePrintStatus", secureData.get("mpstatus"));
            }

            JSONObject readerPayload = new JSONObject();
            // The key serial number, reader serial and vendor type are all required from the
            // secure data.
            readerPayload.put("keySerialNumber", secureData.get(CardReadResult.ksn));
            readerPayload.put("readerSerialNumber", secureData.get("serial"));
            readerPayload.put("vendor", secureData.get("type"));

            cardPayload.put("reader", readerPayload);
          }

        } else {
          cardPayload.put("inputType", "keyIn");
          cardPayload.put("accountNumber", this.card.getRawCardNumber());
          String expDate = card.getExpiryDate();
          // The first two characters are taken as the month and the rest as the year, so 0527
          // gives month 05 and year 27. A string shorter than two characters throws an exception
          // that is not caught here.
          cardPayload.put("expirationMonth", expDate.substring(0, 2));
          cardPayload.put("expirationYear", expDate.substring(2));
          cardPayload.put("cvv", card.getCVVNumber());
        }

        payload.put("card", cardPayload);
      }

      return payload.toString();
    } catch (JSONException e) {
      e.printStackTrace();
      SdkLog.error("PPHSDKS", "Error while creating invoice JSON.");
      SdkLog.error("PPHSDK", "Returning null invoice JSON due to errors.");
      // Callers must handle a null body when any required JSON key was missing.
      return null;
    }
  }

}
