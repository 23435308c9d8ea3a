/*
 * Holds one invoice line with name, unit price, tax rate, inventory id, display order and
 * description, and gives it value-based equality that InvoiceImpl relies on to find items in its
 * list and quantity map. Equality covers name, tax rate, price by value, inventory id and order,
 * and ignores description. Because the item serves as a hash key, changing any of those fields
 * after adding it to an invoice changes its hash, and the invoice may no longer find its quantity.
 */
package com.paypal.merchant.sdk.impl.data;

import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.model.shopping.SimpleTaxRate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

public final class InvoiceItemImpl implements InvoiceItem, Serializable {

    private String name;
    private long inventoryId;
    private BigDecimal price;
    private TaxRate taxRate;
    private int order;
    private String description;

    public InvoiceItemImpl(String name, long inventoryId, BigDecimal price, TaxRate taxRate) {
        this.name = name;
        this.inventoryId = inventoryId;
        this.price = price;
        this.taxRate = taxRate;
        this.order = 0;
    }

    public InvoiceItemImpl(String name, BigDecimal price, TaxRate taxRate) {
        this.inventoryId = 0;
        this.price = price;
        this.name = name;
        this.taxRate = taxRate;
        this.order = 0;
    }

    /**
     * The two- and three-argument constructors set inventoryId to 0, and this one uses
     * SimpleTaxRate.NONE as the tax rate.
     */
    public InvoiceItemImpl(String name, BigDecimal price) {
        this.inventoryId = 0;
        this.price = price;
        this.name = name;
        this.taxRate = SimpleTaxRate.NONE;
    }

    @Override
    public long getInventoryId() {
        return inventoryId;
    }

    @Override
    public void setInventoryId(long inventoryId) {
        this.inventoryId = inventoryId;
    }

    @Override
    public BigDecimal getPrice() {
        return price;
    }

    @Override
    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    @Override
    public TaxRate getTaxRate() {
        return taxRate;
    }

    @Override
    public void setTaxRate(TaxRate taxRate) {
        this.taxRate = taxRate;

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof InvoiceItemImpl) {
            InvoiceItemImpl that = (InvoiceItemImpl) other;
            // getName, getTaxRate and getPrice are dereferenced on this side, so an item compared
            // this way needs all three non-null.
            boolean areNamesEqual = this.getName().equals(that.getName());
            boolean areTaxRatesEqual = this.getTaxRate().equals(that.getTaxRate());
            // compareTo makes prices such as 5.0 and 5.00 equal.
            boolean arePricesEqual = this.getPrice().compareTo(that.getPrice()) == 0;
            boolean areInventoryIdsEqual = this.getInventoryId() == that.getInventoryId();
            boolean areOrderEqual = this.getOrder() == that.getOrder();
            result = areNamesEqual && areTaxRatesEqual && arePricesEqual && areInventoryIdsEqual && areOrderEqual;
        }
        return result;
    }

    /** Agrees with equals, so an equal item finds the quantity kept for it on an invoice. */
    @Override
    public int hashCode() {
        // stripTrailingZeros turns 5.0 and 5.00 into the same 5, so prices equal by compareTo also
        // hash alike.
        return Objects.hash(name, taxRate, price.stripTrailingZeros(), inventoryId, order);
    }
}
