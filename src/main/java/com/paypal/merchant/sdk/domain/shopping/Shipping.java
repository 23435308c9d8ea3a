/*
 * Mutable shipping details with money held as BigDecimal. The tax value can be set but is not read
 * back through this interface.
 */
package com.paypal.merchant.sdk.domain.shopping;

import com.paypal.merchant.sdk.domain.Address;

import java.math.BigDecimal;

/**
 * The shipping of an invoice: its cost, the tax rate on it and the address it goes to.
 */
public interface Shipping {

    BigDecimal getCost();

    void setCost(BigDecimal cost);

    TaxRate getTaxRate();

    void setTaxRate(TaxRate taxRate);

    void setTaxValue(BigDecimal taxValue);

    Address getAddress();

    void setAddress(Address address);

    /**
     * Sets the shipping cost, a discount amount and a coupon id together in one call.
     */
    void setCosts(BigDecimal shippingCost, BigDecimal discountCost, String couponId);
}
