/*
 * Contract for one line of an invoice: name, description, price, tax rate, inventory id and
 * display order, each with a getter and a setter, so an item stays changeable.
 */
package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.domain.shopping.TaxRate;

import java.math.BigDecimal;

public interface InvoiceItem {

    long getInventoryId();

    void setInventoryId(long inventoryId);

    BigDecimal getPrice();

    void setPrice(BigDecimal price);

    TaxRate getTaxRate();

    void setTaxRate(TaxRate taxRate);

    String getName();

    void setName(String name);

    /**
     * The display order of the item on the Invoice.
     *
     */
    int getOrder();

    void setOrder(int order);

    String getDescription();

    void setDescription(String description);

}
