/*
 * Models a discount as a type, percent off or total off, plus a value kept as text, and groups its
 * helpers as nested classes: DiscountCalculator turns a discount into an amount, DiscountFormatter
 * into display text, DiscountBundles copies it to and from an Android Bundle, and DiscountChecks
 * decides whether it applies. The calculator and the check parse the text value only when they
 * run, so a non-numeric value fails there with NumberFormatException.
 */
package com.paypal.merchant.sdk.model.shopping;

import android.os.Bundle;

import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.currency.CurrencyAmounts;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Currency;

public class SimpleDiscount implements Discount, Serializable {

    /**
     * Shared "no discount" marker. isApplied also takes any discount of value "0" as not applied,
     * so a copy of this marker restored from a Bundle is no discount either.
     */
    public static final Discount NONE = new SimpleDiscount(Type.TotalOff, "0");
    protected String v;
    protected Type type;

    public SimpleDiscount(Type type, String value) {
        this.v = value;
        this.type = type;
    }

    @Override
    public String getValue() {
        return this.v;
    }

    @Override
    public void setValue(String value) {
        this.v = value;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
    }

    public static class DiscountCalculator {

        public static double discountAmount(Discount discount, double baseAmount) {

            // Going through String.valueOf keeps the decimal form of the double, so 0.1 becomes
            // exactly 0.1 rather than its binary expansion.
            BigDecimal base = new BigDecimal(String.valueOf(baseAmount));
            BigDecimal discountVal = new BigDecimal(discount.getValue());
            if (discount.getType().equals(Type.PercentOff)) {
                // Percent values are whole percents: "15" on a base of 40.0 gives 40.0 × 0.15 =
                // 6.0.
                return base.multiply(discountVal.movePointLeft(2)).doubleValue();
            }
            if (discount.getType().equals(Type.TotalOff)) {
                // A total-off discount ignores the base, so "5" gives 5.0 even on a base of 3.0.
                return discountVal.doubleValue();
            }
            throw new RuntimeException("Impossible line reached!");
        }
    }

    public static class DiscountFormatter {

        public static String format(Discount disc, Currency cur) {

            if (disc.getType().equals(Type.PercentOff))
                return new StringBuilder(disc.getValue().toString()).append("%").toString();
            if (disc.getType().equals(Type.TotalOff))
                return new StringBuilder(cur.getSymbol()).append(CurrencyAmounts.formatAmount(disc.getValue().toString())).toString();
            throw new RuntimeException("Impossible line reached!");
        }
    }

    public static class DiscountBundles {
        private static final String KEY_VALUE = "value";
        private static final String KEY_TYPE = "type";

        /**
         * Stores the discount within a Bundle.
         */
        public static Bundle toBundle(Discount disc) {
            final Bundle discBundle = new Bundle();
            discBundle.putString(KEY_VALUE, disc.getValue().toString());
            discBundle.putString(KEY_TYPE, disc.getType().toString());
            return discBundle;
        }

        public static Discount fromBundle(Bundle bundle) {
            String value = bundle.getString(KEY_VALUE);
            // The type is restored by its enum name; a Bundle lacking that key makes valueOf throw
            // NullPointerException.
            Type type = Type.valueOf(bundle.getString(KEY_TYPE));
            return new SimpleDiscount(type, value);
        }
    }

    public static class DiscountChecks {
        public static boolean isApplied(Discount discount) {
            // The identity test catches the shared marker; any other discount is parsed, so "0.00"
            // counts as not applied.
            return discount!=NONE && new BigDecimal(discount.getValue()).signum() != 0;
        }
    }
}
