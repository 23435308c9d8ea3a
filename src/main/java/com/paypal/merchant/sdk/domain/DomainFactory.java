/*
 * Static factory methods that return domain interface types while building the implementation
 * classes behind them, so callers never name InvoiceImpl, SimpleTaxRate or the other concrete
 * types. Each method builds a fresh object from its arguments, with no shared state and no
 * required call order. Only newInvoiceWithFixedAmountItem combines steps, creating an invoice and
 * filling it through newInvoiceItem. Only newShipping with a tax rate can return null.
 */
package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.core.ManualEntryCardDataImpl;
import com.paypal.merchant.sdk.impl.data.AddressImpl;
import com.paypal.merchant.sdk.impl.data.BuyerInfoImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceItemImpl;
import com.paypal.merchant.sdk.impl.data.MerchantImpl;
import com.paypal.merchant.sdk.model.shopping.SimpleDiscount;
import com.paypal.merchant.sdk.model.shopping.SimpleShipping;
import com.paypal.merchant.sdk.model.shopping.SimpleTaxRate;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;

import java.math.BigDecimal;
import java.util.Currency;

public class DomainFactory {

    public static Invoice newEmptyInvoice() {
        return new InvoiceImpl();
    }

    /**
     * Builds an invoice holding one item named "Fixed Amount Item" priced at amount and added with
     * quantity 1. An amount of 25.00 thus gives a single line at 25.00.
     */
    public static Invoice newInvoiceWithFixedAmountItem(BigDecimal amount) {
        InvoiceImpl invoice = new InvoiceImpl();
        InvoiceItem item = newInvoiceItem("Fixed Amount Item", amount);
        invoice.addItem(item, 1);
        return invoice;
    }

    /**
     * The three strings go to ManualEntryCardDataImpl unchanged; nothing here checks their format.
     */
    public static ManualEntryCardData newManualEntryCardData(
            String rawCardNumber,
            String expiryDate,
            String cvvNumber) {
        return new ManualEntryCardDataImpl(rawCardNumber, expiryDate, cvvNumber);
    }

    public static TaxRate newTaxRate(BigDecimal rate) {
        return new SimpleTaxRate(rate);
    }

    public static TaxRate newTaxRate(String name, BigDecimal rate) {
        return new SimpleTaxRate(name, rate);
    }

    public static TaxRate newTaxRate(long taxId, String name, BigDecimal rate) {
        return new SimpleTaxRate(taxId, name, rate);
    }

    /**
     * Create new Shipping instance
     */
    public static Shipping newShipping(BigDecimal amount) {
        return new SimpleShipping(amount);
    }

    /**
     * Create new Shipping instance
     */
    public static Shipping newShipping(BigDecimal amount, TaxRate taxRate) {
        // A tax rate whose getName() is null makes this return null instead of a Shipping, so
        // callers must check the result. The one-argument overload has no such check.
        if (taxRate.getName() == null) {
            return null;
        }
        return new SimpleShipping(amount, taxRate);
    }


    /**
     * Create new invoice item
     */
    public static InvoiceItem newInvoiceItem(String name, long inventoryId, BigDecimal price, TaxRate taxRate) {
        return new InvoiceItemImpl(name, inventoryId, price, taxRate);
    }

    /**
     * Create new item
     */
    public static InvoiceItem newInvoiceItem(String name, BigDecimal price, TaxRate taxRate) {
        return new InvoiceItemImpl(name, price, taxRate);
    }

    public static InvoiceItem newInvoiceItem(String name, BigDecimal price) {
        return new InvoiceItemImpl(name, price);
    }

    /**
     * Create new SimpleDiscount instance
     */
    public static Discount newDiscount(Discount.Type type, String amount) {
        return new SimpleDiscount(type, amount);
    }

    /**
     * Create new Merchant instance
     */
    public static Merchant newMerchant(String name, String logoUrl, Address address, String email, Currency currency, String phoneNumber) {
        return new MerchantImpl(name, logoUrl, address, email, currency, phoneNumber);
    }

    /**
     * Returns a builder to be used for address creation
     */
    public static Address.Builder newAddressBuilder() {
        // Each call returns a new builder, so separate address creations never share builder
        // state.
        return new AddressImpl.AddressBuilder();
    }

    /**
     * Returns a builder to be used for creation of buyer info
     */
    public static BuyerInfo.Builder newBuyerInfoBuilder() {
        return new BuyerInfoImpl.BuyerInfoBuilder();
    }
}
