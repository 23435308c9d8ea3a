/*
 * Serializes an InvoiceImpl into the JSON body of a create-invoice POST. The body holds the
 * merchant's email, name, phone and address, the line items plus an optional gratuity, shipping,
 * the currency, the payment terms, the tax flags and the buyer email. InvoiceCreateHandler reads
 * the reply.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.model.shopping.SimpleShipping;
import com.paypal.merchant.sdk.model.shopping.SimpleTaxRate;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.currency.SdkLog;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an invoice creation request.
 */
public class InvoiceCreateRequest extends BearerAuthRequest {

  private InvoiceImpl invoice;

  public InvoiceCreateRequest(InvoiceImpl invoice) {
    this.invoice = invoice;
  }


  @Override
  public String getUrl() {
    return ServerRegistry.getEnvironmentUrl() + "/webapps/hereapi/merchant/v1/invoices";
  }

  @Override
  public HttpMethod getMethod() {
    return HttpMethod.POST;
  }

  @Override
  public String getBody() {

    JSONObject invoiceJson = new JSONObject();
    try {
      // Values written with put are expected to be present. Fields written with putOpt are simply
      // left out of the JSON when null, as org.json's putOpt does.
      invoiceJson.put("merchantEmail", invoice.getMerchant().getEmail());

      JSONObject merchantInfoJson = new JSONObject();
      // The business name takes priority. Without it, both first and last name are needed; with
      // only one of them the next branch throws.
      if (invoice.getMerchant().getBusinessName() != null) {
        merchantInfoJson.putOpt("businessName", invoice.getMerchant().getBusinessName());
      } else {
        Merchant merchant = invoice.getMerchant();
        if ((null != merchant.getFirstName()) && (null != merchant.getLastName())) {
          merchantInfoJson.putOpt("firstName", merchant.getFirstName());
          merchantInfoJson.putOpt("lastName", merchant.getLastName());
        } else {
          // A RuntimeException is not a JSONException, so it escapes getBody instead of producing
          // a null body.
          throw new RuntimeException("Neither the business name nor the Merchant's full name is set!");
        }
      }
      merchantInfoJson.putOpt("phoneNumber", invoice.getMerchant().getPhoneNumber());
      // Fax and website are always null, so putOpt never adds them.
      merchantInfoJson.putOpt("faxNumber", null);
      merchantInfoJson.putOpt("website", null);

      JSONObject merchantInfoAddressJson = new JSONObject();
      merchantInfoAddressJson.put("line1", invoice.getMerchant().getAddress().getLine1());
      merchantInfoAddressJson.putOpt("line2", invoice.getMerchant().getAddress().getLine2());
      merchantInfoAddressJson.put("city", invoice.getMerchant().getAddress().getCity());
      merchantInfoAddressJson.put("state", invoice.getMerchant().getAddress().getState());
      merchantInfoAddressJson.putOpt("postalCode", invoice.getMerchant().getAddress().getPostalCode());
      merchantInfoAddressJson.put("country", invoice.getMerchant().getAddress().getCountryCode());

      merchantInfoJson.put("address", merchantInfoAddressJson);
      invoiceJson.put("merchantInfo", merchantInfoJson);

      JSONArray invoiceItemJsonArray = new JSONArray();

      Map<InvoiceItem, Long> itemQuantities = invoice.getItemQuantities();

      Set<Map.Entry<InvoiceItem, Long>> itemSet = itemQuantities.entrySet();
      // Items come in the map's iteration order, each sent once with its quantity from the map
      // value.
      for (Map.Entry<InvoiceItem, Long> entry : itemSet) {

        // With more than one item, zero-priced items are skipped.
        if (itemQuantities.size() > 1) {
          if (entry.getKey().getPrice().compareTo(BigDecimal.ZERO) == 0) {
            continue;
          }
        }

        JSONObject invoiceItemJson = new JSONObject();
        invoiceItemJson.putOpt("name", entry.getKey().getName());

        invoiceItemJson.putOpt("description", entry.getKey().getDescription());
        invoiceItemJson.putOpt("quantity", entry.getValue());

        //Continue adding unit price always - a 0 for the unit price is valid!
        invoiceItemJson.put("unitPrice", entry.getKey().getPrice());

        // Tax fields appear only for items with a tax rate. The tax name is always the fixed label
        // "tax".
        if (entry.getKey().getTaxRate() != null) {
          invoiceItemJson.putOpt("taxName", "tax");
          invoiceItemJson.putOpt("taxRate", SimpleTaxRate.TaxRateFormatter.formatRate(entry.getKey().getTaxRate()));
        }

        invoiceItemJsonArray.put(invoiceItemJson);

      }

      // A tip of 0 adds nothing. A tip of 2.50 adds an item named "Gratuity" with quantity 1 and
      // unit price 2.50, after all regular items.
      if (invoice != null && invoice.getTipAmount() != null) {

        BigDecimal tip = invoice.getTipAmount();

        //A non-zero tip is added as a Gratuity item.
        if (tip != null && tip.compareTo(BigDecimal.ZERO) != 0) {

          JSONObject invoiceItemJson = new JSONObject();
          invoiceItemJson.put("name", "Gratuity");
          //A gratuity has only a single price tag.
          invoiceItemJson.put("quantity", 1);
          invoiceItemJson.put("unitPrice", tip);
          invoiceItemJsonArray.put(invoiceItemJson);
        }
      }

      invoiceJson.put("items", invoiceItemJsonArray);

      Shipping shipping = invoice.getShipping();
      if (shipping != null) {
        // Shipping is sent only when the ShippingChecks test passes. Its tax name and rate follow
        // only when tax details exist, and the rate is sent as a string.
        if (SimpleShipping.ShippingChecks.isSet(shipping)) {

          invoiceJson.put("shippingAmount", shipping.getCost());
          if (SimpleShipping.ShippingChecks.hasTaxDetails(shipping)) {
            invoiceJson.put("shippingTaxName", "ShipTax");
            invoiceJson.put("shippingTaxRate", SimpleTaxRate.TaxRateFormatter.formatRate(shipping.getTaxRate()).toString());
          }
        }
      }

      // The currency comes from the SDK's merchant setting, not from the invoice.
      invoiceJson.put("currencyCode", SDKCore.getMerchantCurrency().getCurrencyCode());

      // invoiceDate is always null, so it is never sent.
      invoiceJson.putOpt("invoiceDate", null);
      invoiceJson.put("paymentTerms", invoice.getPaymentTerms().getTerms());
      // These flags are sent as the string "true", not as a JSON boolean.
      invoiceJson.put("taxCalculatedAfterDiscount", "true");
      invoiceJson.put("taxInclusive", "true");

      String buyerEmail = null;
      if (null != invoice.getBuyerInfo()) {
        buyerEmail = invoice.getBuyerInfo().getEmail();
      }

      // payerEmail is written only when buyer info exists.
      if (invoice.getBuyerInfo() != null) {
        invoiceJson.put("payerEmail", buyerEmail);
      }

    } catch (JSONException e) {

      e.printStackTrace();
      SdkLog.error("PPHSDKS", "Error while creating mInvoice JSON.");
      SdkLog.error("PPHSDK", "Returning null mInvoice JSON due to errors.");
      // A JSON failure gives a null body instead of a partial one.
      return null;

    }
    return invoiceJson.toString();
  }
}
