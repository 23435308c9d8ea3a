/*
 * Holds a named tax rate stored as a fraction, with an id that defaults to -1 when none is given,
 * plus the shared NONE rate of zero named "NoTax". Equality and hashing look only at name and
 * rate, never at the id. Nested helpers copy a rate to and from a Bundle with its id, validate
 * rates and ids, turn an amount into tax, keep a class-wide last id at the highest id of a list,
 * and format the rate as a percent or as a bare two-place number.
 */
package com.paypal.merchant.sdk.model.shopping;

import android.os.Bundle;
import android.text.TextUtils;

import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.currency.CurrencyAmounts;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

public final class SimpleTaxRate implements TaxRate, Serializable {

    /**
     * This has scale 1, so the percent form of 0.0825 is 8.25000 rather than 8.25.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100.0");
    private static final String NO_TAX_NAME = "NoTax";
    private static final long NO_ID = -1L;
    public static final TaxRate NONE = new SimpleTaxRate(NO_TAX_NAME, BigDecimal.ZERO);
    private static long lastId = 0L;

    private String name;
    private BigDecimal rate;
    private long id;

    public SimpleTaxRate(BigDecimal rate) {
        this(NO_ID, NO_TAX_NAME, rate);
    }

    public SimpleTaxRate(String name, BigDecimal rate) {
        this(NO_ID, name, rate);
    }

    public SimpleTaxRate(long id, String name, BigDecimal rate) {
        this.id = id;
        this.name = name;
        this.rate = rate;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public BigDecimal getRate() {
        return this.rate;
    }

    @Override
    public BigDecimal getRateAsPercent() {
        return this.rate.multiply(HUNDRED);
    }

    @Override
    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        final TaxRate taxRate = (TaxRate) o;
        if (o == null) {
            return false;
        }
        final BigDecimal otherRate = taxRate.getRate();
        // Rates compare by value, so 0.08 and 0.080 match; names must match exactly, and a null
        // name here throws NullPointerException.
        final boolean sameRate = this.rate == null ? otherRate == null
                : otherRate != null && this.rate.compareTo(otherRate) == 0;
        return this.name.equals(taxRate.getName()) && sameRate;
    }

    @Override
    public int hashCode() {
        // Built from the space-free name and the two-place percent text, e.g. "Sales Tax" at 0.08
        // hashes "SalesTax8.00%"; rates equal by compareTo give the same text, which keeps this in
        // line with equals.
        String value = this.name.replace(" ", "");
        String rateStr = TaxRateFormatter.formatPercent(this);
        return (value + rateStr).hashCode();
    }

    public static class TaxRateBundles {
        private static final String KEY_NAME = "name";
        private static final String KEY_RATE = "rate";
        private static final String KEY_ID = "id";

        /**
         * Stores the tax rate within a Bundle.
         */
        public static Bundle toBundle(TaxRate taxRate) {
            // A null rate yields a null Bundle, and fromBundle turns a null Bundle back into null.
            if (taxRate == null)
                return null;
            final Bundle taxBundle = new Bundle();
            taxBundle.putString(KEY_NAME, taxRate.getName());
            taxBundle.putString(KEY_RATE, taxRate.getRate().toString());
            taxBundle.putLong(KEY_ID, taxRate.getId());
            return taxBundle;
        }

        public static TaxRate fromBundle(Bundle bundle) {
            if (bundle == null)
                return null;

            String name = bundle.getString(KEY_NAME);
            String rate = bundle.getString(KEY_RATE);
            // A missing id key reads as 0, not -1, and isValidId then accepts it.
            long id = bundle.getLong(KEY_ID);
            BigDecimal rateVal = new BigDecimal(rate);

            return new SimpleTaxRate(id, name, rateVal);
        }
    }

    public static class TaxRateChecks {
        public static boolean isValid(TaxRate taxRate) {
            // NONE is rejected by identity; any other rate needs a non-zero value and a non-empty
            // name.
            return taxRate != null && taxRate != NONE && taxRate.getRate().signum() != 0 &&
                    !TextUtils.isEmpty(taxRate.getName());
        }

        public static boolean isValidId(long id) {
            return id > NO_ID;
        }
    }

    public static class TaxRateUtils {

        public static double toTaxAmount(TaxRate taxRate, double amount) {

            final BigDecimal totalCost = new BigDecimal(String.valueOf(amount));
            // The rate is used as a fraction, so 25.0 at 0.08 gives 2.000 before rounding for the
            // default currency.
            BigDecimal taxAmount = totalCost.multiply(taxRate.getRate());
            return CurrencyAmounts.roundForDefaultCurrency(taxAmount);
        }

        public static boolean isNone(TaxRate taxRate) {
            // Uses equals, so any rate named "NoTax" with a zero value counts, whatever its id or
            // scale.
            return taxRate.equals(SimpleTaxRate.NONE);
        }


        /**
         * Sets the last id to the highest id found in the list.
         */
        public static void refreshLastId(List<TaxRate> taxList) {
            long id = findMaxId(taxList);
            setLastId(id);
        }

        private static long findMaxId(List<TaxRate> taxList) {
            // Starting at 0 means that an empty list, or one whose ids are all -1, yields 0; ids
            // {-1, 3, 7} yield 7.
            long maxId = 0L;
            for (TaxRate candidate : taxList) {
                final long id = candidate.getId();
                if (id > maxId) {
                    maxId = id;
                }
            }
            return maxId;
        }

        private static void setLastId(long id) {
            if (id > NO_ID)
                SimpleTaxRate.lastId = id;
        }
    }

    public static class TaxRateFormatter {
        public static String formatPercent(TaxRate taxRate) {
            // Goes through a double and rounds to two places, so 0.0825 gives "8.25%".
            double value = Double.parseDouble(taxRate.getRateAsPercent().toString());
            return String.format(Locale.US, "%.2f", value) + "%";
        }

        public static String formatRate(TaxRate taxRate) {
            RoundingMode mode = RoundingMode.HALF_UP;
            // Uses the same scaling without the percent sign, rounded half-up, so 0.08375 gives
            // "8.38".
            return taxRate.getRate().multiply(HUNDRED).setScale(2, mode).toString();
        }

    }
}
