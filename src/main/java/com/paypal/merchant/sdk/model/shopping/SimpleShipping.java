/*
 * Represents a shipping charge: a cost, a tax rate that defaults to the shared SimpleTaxRate.NONE,
 * and an optional address. Nested helpers format the cost and rate for display, compute the tax on
 * the cost, test whether shipping is set or carries tax details, and copy cost and rate to and
 * from a Bundle under the keys declared here. The shared NONE instances are recognised by
 * identity, so their rate object must not be renamed in place, which setTaxName guards against.
 */
package com.paypal.merchant.sdk.model.shopping;

import android.os.Bundle;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.currency.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.Locale;

public final class SimpleShipping implements Shipping, Serializable {

    /**
     * ShippingChecks.isSet compares by identity, so a separately built zero-cost shipping still
     * counts as set.
     */
    public static final Shipping NONE = new SimpleShipping(BigDecimal.ZERO, SimpleTaxRate.NONE);
    private static final String KEY_VALUE = "value";
    private static final String KEY_TAX_RATE = "tax_rate";
    private static final String KEY_TAX_NAME = "tax_name";
    private BigDecimal cost;
    private TaxRate taxRate;
    private Address address;

    public SimpleShipping(BigDecimal value, TaxRate taxRate) {
        this.cost = value;
        this.taxRate = taxRate;
    }

    public SimpleShipping(BigDecimal value) {
        this.cost = value;
        this.taxRate = SimpleTaxRate.NONE;
    }

    @Override
    public BigDecimal getCost() {
        return this.cost;
    }

    @Override
    public void setCost(BigDecimal cost) {
        this.cost = cost;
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
    public void setTaxValue(BigDecimal taxValue) {
        // Replaces the whole rate with a new one named "NoTax" and without an id, so an earlier
        // tax name and id are lost.
        this.taxRate = new SimpleTaxRate(taxValue);
    }

    @Override
    public Address getAddress() {
        return this.address;
    }

    @Override
    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public void setCosts(BigDecimal shippingCost, BigDecimal discountCost, String couponId) {

    }

    public String getTaxName() {
        return this.taxRate.getName();
    }

    public void setTaxName(String taxName) {
        // Renames the current TaxRate in place. The shared SimpleTaxRate.NONE is replaced by a
        // zero rate of this name instead, so other holders of NONE keep it unchanged.
        if (this.taxRate == SimpleTaxRate.NONE) this.taxRate = new SimpleTaxRate(taxName, BigDecimal.ZERO);
        else this.taxRate.setName(taxName);
    }

    public static class ShippingFormatter {
        public static String formatCost(Shipping ship, Currency cur) {
            // String.format rounds the BigDecimal cost half-up to two places, so a cost of 3.456
            // shows as the symbol followed by "3.46".
            return new StringBuilder(cur.getSymbol()).append(String.format(Locale.US, "%.2f", ship.getCost())).toString();
        }

        public static String formatTaxRate(Shipping ship) {
            return String.format(Locale.US, "%.2f", ship.getTaxRate().getRateAsPercent()) + "%";
        }
    }

    public static class ShippingCalculator {
        public static BigDecimal calculateTax(Shipping shipping) {

            if (ShippingChecks.isSet(shipping)) {
                RoundingMode mode = RoundingMode.HALF_UP;
                int tgtScale = 2;
                BigDecimal price = shipping.getCost();
                BigDecimal taxRate = shipping.getTaxRate().getRate();

                // a rate above 1 is taken as a percentage
                if (taxRate.doubleValue() > 1) {
                    // Example: a rate of 8.25 becomes 0.0825.
                    taxRate = taxRate.movePointLeft(2);
                }
                // The rate is rounded to four places before multiplying, then the product to
                // cents: cost 10.00 at 8.25 gives 0.0825, then 0.825000, and finally 0.83.
                return price.multiply(taxRate.setScale(4, mode)).setScale(tgtScale, mode);
            }

            // Unset shipping, whether null or NONE, carries no tax.
            return BigDecimal.ZERO;
        }
    }

    public static class ShippingChecks {
        public static boolean isSet(Shipping shipping) {
            return shipping != null && shipping!=NONE;
        }

        public static boolean hasTaxDetails(Shipping shipping) {
            final TaxRate taxRate = shipping.getTaxRate();
            // Needs a non-zero rate and a name that StringUtils.hasText accepts, so NONE with its
            // zero rate fails; a null shipping or a null rate value throws.
            return taxRate != null &&
                    taxRate.getRate().signum() != 0 && taxRate.getName()!=null && StringUtils.hasText(taxRate.getName());
        }
    }

    public static class ShippingBundles {
        /**
         * Stores the shipping within a Bundle.
         */
        public static Bundle toBundle(Shipping ship) {
            final Bundle shipBundle = new Bundle();
            // Only cost, rate and name are stored; the tax rate id and the address are dropped, so
            // fromBundle builds a rate without an id.
            shipBundle.putString(KEY_VALUE, ship.getCost().toString());
            shipBundle.putString(KEY_TAX_RATE, ship.getTaxRate().getRate().toString());
            shipBundle.putString(KEY_TAX_NAME, ship.getTaxRate().getName().toString());
            return shipBundle;
        }

        public static Shipping fromBundle(Bundle bundle) {
            String cost = bundle.getString(KEY_VALUE);
            String rate = bundle.getString(KEY_TAX_RATE);
            String name = bundle.getString(KEY_TAX_NAME);
            SimpleTaxRate taxRate = new SimpleTaxRate(name, new BigDecimal(rate));
            // The restored object is never the NONE instance, so a round-tripped NONE counts as
            // set.
            return new SimpleShipping(new BigDecimal(cost), taxRate);
        }
    }
}
