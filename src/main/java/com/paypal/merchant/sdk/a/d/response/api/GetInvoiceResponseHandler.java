/*
 * Turns a fetched invoice's JSON into an InvoiceImpl holding merchant details and address, line
 * items with price, quantity and tax rate, payment terms, id and buyer email. Each onSuccess call
 * builds a fresh invoice and sets success to true only after every required field has been read.
 * If a required key is missing, the resulting JSONException sets success to false and records a
 * ServiceException. onError only clears the flag, and getInvoice returns whatever was built: null
 * before any onSuccess, or a partly filled invoice after a parse failure.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.impl.data.AddressImpl;
import com.paypal.merchant.sdk.impl.data.BuyerInfoImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.impl.data.MerchantImpl;
import com.paypal.merchant.sdk.model.shopping.SimpleTaxRate;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.currency.SdkLog;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInvoiceResponseHandler extends JsonResponseHandler {
	/**
	 * Replaced on every onSuccess call, and stays null until the first one.
	 */
	private InvoiceImpl invoice;
	
	public GetInvoiceResponseHandler() {
	}

	@Override
	public void onSuccess(JSONObject responseJson) {
		SdkLog.debug("PPHSDK", "Response Payload: " + responseJson.toString());
		
		try {
			this.invoice = new InvoiceImpl();
			JSONObject merchantInfo = responseJson.getJSONObject("merchantInfo");
			JSONObject jAddress = merchantInfo.getJSONObject("address");
			
            Address.Builder addr = new AddressImpl.AddressBuilder();
            // The line1, city, state, postalCode and country keys are required, and getString
            // throws if any is absent. The optString fields default to an empty string. The phone
            // number is read from merchantInfo, not from the address object.
            addr.setLine1(jAddress.getString("line1")).setLine2(jAddress.optString("line2"))
                    .setCity(jAddress.getString("city")).setState(jAddress.getString("state"))
                    .setPostalCode(jAddress.getString("postalCode"))
                    .setPhoneNumber(merchantInfo.optString("phoneNumber"))
                    .setCountryCode(jAddress.getString("country"));
            
            // Currency.getInstance throws IllegalArgumentException for an unknown code, and the
            // JSONException catch below does not cover it, so it reaches the caller.
            Currency currency = Currency.getInstance(responseJson.getString("currencyCode"));
            MerchantImpl merchant = new MerchantImpl(
            		merchantInfo.optString("businessName"), 
            		null, 
            		addr.build(), 
            		responseJson.optString("merchantEmail"), 
            		currency, 
            		merchantInfo.optString("phoneNumber"));
            
            invoice.setMerchant(merchant);
			
			JSONArray jItems = responseJson.getJSONArray("items");
			// This loop runs the same as i < length, so an empty items array adds no items.
			for (int i = 0; i <= jItems.length() - 1; i++) {
				JSONObject item = jItems.getJSONObject(i);
				// BigDecimal.valueOf takes the double's shortest decimal form, so 0.1 stays 0.1.
				InvoiceItem invItem = DomainFactory.newInvoiceItem(item.getString("name"), BigDecimal.valueOf(item.getDouble("unitPrice")));
				// optDouble returns NaN for a missing rate, and NaN > 0 is false, so such items
				// get no tax rate. A description is applied only when no positive rate was set.
				// The rate comes in percent, as it was sent.
				if (item.optDouble("taxRate") > 0) {
					// For example, a taxRate of 8.25 becomes the fraction 0.0825.
					invItem.setTaxRate(new SimpleTaxRate(BigDecimal.valueOf(item.optDouble("taxRate")).movePointLeft(2)));
				} else if (item.optString("description") != null) {
					invItem.setDescription(item.optString("description"));
				}
				// Quantity is required, and each item is added together with its count.
				invoice.addItem(invItem, item.getInt("quantity"));
			}
			// paymentTerms and invoiceID are optional, so a missing value passes on an empty
			// string instead of failing the parse.
			invoice.setPaymentTerms(PaymentTerms.fromString(responseJson.optString("paymentTerms")));
			invoice.setId(responseJson.optString("invoiceID"));
			invoice.setRedirectUrl(responseJson.getString("number"));
			
			// payerEmail is required, and the buyer info holds only that email.
			BuyerInfo buyer = new BuyerInfoImpl.BuyerInfoBuilder().setEmail(responseJson.getString("payerEmail")).build();
			invoice.setBuyerInfo(buyer);
			
			success = true;
		} catch (JSONException e) {
			success = false;
			// Callers can tell a parse failure by this added error, because onError in this class
			// adds none.
			this.addError(new ServiceException("01020", "Exception encountered when parsing the get invoice response", ""));
			SdkLog.error("PPHSDK", "Error while processing JSON response.");
		}
	}
	
	@Override
	public void onError(ServiceResponse response) {
		success = false;
	}
	
	public InvoiceImpl getInvoice() {
		return this.invoice;
	}

}
