package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.impl.data.AddressImpl;
import com.paypal.merchant.sdk.impl.data.BuyerInfoImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.impl.data.MerchantImpl;
import com.paypal.merchant.sdk.model.shopping.SimpleTaxRate;
import com.paypal.merchant.sdk.service.ServiceResponse;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the JSON response from the GetInvoiceDetails API call.
 * Builds the invoice (merchant, items, terms, status and buyer) from the JSON response.
 */
public class GetInvoiceDetailsResponseHandler extends JsonResponseHandler {

	private String invoiceId;
	private InvoiceImpl invoice;
	
	public GetInvoiceDetailsResponseHandler(String invoiceId) {
		this.invoiceId = invoiceId;
	}

	@Override
	public void parse(JSONObject response) {
		SdkLog.debug("PPHSDK", "Response Payload: " + response.toString());
		
		try {
			// A new InvoiceImpl is made on every call; if parsing then fails, getInvoice returns
			// this partly filled object.
			invoice = new  InvoiceImpl();

			// invoice object, general details about the invoice (time, creator, merchant)
			JSONObject invoiceJSON = response.getJSONObject("invoice");
			
			// merchant, create with address
			JSONObject merchantInfoJSON = invoiceJSON.getJSONObject("merchantInfo");
			// Fields read with get* are required and throw JSONException when absent; optString
			// fields such as line2 fall back to empty text.
			JSONObject addressJSON = merchantInfoJSON.getJSONObject("address");
			Address.Builder addrBuilder = new AddressImpl.AddressBuilder();
			addrBuilder.setLine1(addressJSON.getString("line1"))
				.setLine2(addressJSON.optString("line2"))
				.setCity(addressJSON.getString("city"))
				.setState(addressJSON.getString("state"))
				.setPostalCode(addressJSON.getString("postalCode"))
				.setPhoneNumber(merchantInfoJSON.optString("phoneNumber"))
				.setCountryCode(addressJSON.getString("countryCode"));
			// An unknown currency code makes Currency.getInstance throw IllegalArgumentException,
			// which this catch block does not handle.
			Currency currency = Currency.getInstance(invoiceJSON.getString("currencyCode"));
			MerchantImpl merchant = new MerchantImpl(
				merchantInfoJSON.optString("businessName"), 
				null,
				addrBuilder.build(),
				invoiceJSON.optString("merchantEmail"), 
				currency,
				merchantInfoJSON.optString("phoneNumber")
				);
			invoice.setMerchant(merchant);

			// invoice items
			JSONArray itemsList = invoiceJSON.getJSONObject("itemList").getJSONArray("item");
			// Runs over indexes 0 to length-1, so an empty item array adds no items.
			for (int i=0; i<= itemsList.length()-1; i++) {
				JSONObject currentItem = itemsList.getJSONObject(i);
				InvoiceItem invoiceItem = DomainFactory.newInvoiceItem(
					currentItem.getString("name"), 
					BigDecimal.valueOf(currentItem.getDouble("unitPrice"))
					);
				// optDouble gives NaN for a missing taxRate, and NaN > 0 is false, so items with
				// no rate or a zero rate get no tax rate. The rate comes in percent, as it was sent.
				if (currentItem.optDouble("taxRate") > 0) {
					invoiceItem.setTaxRate(new SimpleTaxRate(BigDecimal.valueOf(currentItem.optDouble("taxRate")).movePointLeft(2)));
				}
				invoice.addItem(invoiceItem, currentItem.getInt("quantity"));
			}
			
			invoice.setMemo(invoiceJSON.optString("merchantMemo"));
			invoice.setPaymentTerms(PaymentTerms.fromString(invoiceJSON.optString("paymentTerms")));
			// The ID comes from the constructor, not from the response.
			invoice.setId(invoiceId);

			// redirect (from invoice.number)
			invoice.setRedirectUrl(invoiceJSON.getString("number"));
			
			// status
			JSONObject invoiceDetailsJSON = response.getJSONObject("invoiceDetails");
			InvoiceImpl.Status status = InvoiceImpl.Status.fromString(invoiceDetailsJSON.getString("status"));
			invoice.setStatus(status);
			
			// build buyer info object (recipient only, no name)
			BuyerInfo buyer = new BuyerInfoImpl.BuyerInfoBuilder().setEmail(invoiceJSON.getString("payerEmail")).build(); 
			invoice.setBuyerInfo(buyer);

			// success is set only after every field has parsed; any JSONException leaves it false
			// and delivers a ServiceException with code "-1".
			success = true;
		} catch (JSONException e) {
			success = false;
			addError(new ServiceException("-1", "Error while processing JSON response.", ""));
			SdkLog.error("PPHSDK", "Error while processing JSON response.");
		}
		
	}

	@Override
	public void onError(ServiceResponse response) {
		success = false;
	}

	
	public InvoiceImpl getInvoice() {
		return invoice;
	}
}
