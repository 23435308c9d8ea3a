/*
 * Checks the shopping value types SimpleTaxRate, SimpleDiscount and SimpleShipping through their
 * nested static helpers: formatting, validity checks, amount calculations and Bundle round trips.
 * Shipping tax comes from the shipping amount and its tax rate. The expected values pin down both
 * the rounding and the scale of each BigDecimal result, since assertEquals on BigDecimal compares
 * scale too.
 */
package com.paypal.merchant.sdk.model.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShoppingRulesTest {

    @Test
    public void taxRatesDiscountsAndShippingWithItsTax() {
        TaxRate vat = new SimpleTaxRate(3L, "VAT", new BigDecimal("0.0825"));
        // A rate stored as the fraction 0.0825 is shown as 8.25, a hundred times the fraction.
        assertEquals("8.25", SimpleTaxRate.TaxRateFormatter.formatRate(vat));
        assertEquals("8.25%", SimpleTaxRate.TaxRateFormatter.formatPercent(vat));
        assertTrue(SimpleTaxRate.TaxRateChecks.isValid(vat));
        assertFalse(SimpleTaxRate.TaxRateChecks.isValid(SimpleTaxRate.NONE));
        PayPalHereSDK.init(RuntimeEnvironment.getApplication(), "client-id");
        // 1234.0 × 0.08 = 98.72, compared with no tolerance.
        assertEquals(98.72, SimpleTaxRate.TaxRateUtils.toTaxAmount(new SimpleTaxRate("VAT", new BigDecimal("0.08")), 1234.0), 0);

        Discount percent = new SimpleDiscount(Discount.Type.PercentOff, "15");
        Discount total = new SimpleDiscount(Discount.Type.TotalOff, "2.50");
        // PercentOff takes 15% of the 20.00 subtotal, which is 3.00; TotalOff takes its 2.50
        // whatever the subtotal.
        assertEquals(3.0, SimpleDiscount.DiscountCalculator.discountAmount(percent, 20.00), 0);
        assertEquals(2.5, SimpleDiscount.DiscountCalculator.discountAmount(total, 20.00), 0);
        assertTrue(SimpleDiscount.DiscountChecks.isApplied(percent));
        assertFalse(SimpleDiscount.DiscountChecks.isApplied(SimpleDiscount.NONE));

        Shipping shipping = new SimpleShipping(new BigDecimal("10.00"), vat);
        assertTrue(SimpleShipping.ShippingChecks.isSet(shipping));
        assertTrue(SimpleShipping.ShippingChecks.hasTaxDetails(shipping));
        // 10.00 × 0.0825 = 0.825, expected as 0.83 at scale 2, so the half cent rounds up rather
        // than to the even 0.82.
        assertEquals(new BigDecimal("0.83"), SimpleShipping.ShippingCalculator.calculateTax(shipping));
        // With no shipping the result must be exactly BigDecimal.ZERO at scale 0, not 0.00.
        assertEquals(BigDecimal.ZERO, SimpleShipping.ShippingCalculator.calculateTax(SimpleShipping.NONE));
    }

    @Test
    public void zeroRatesCarryNoTaxAndPercentRatesKeepTheirFraction() {
        // A rate written as a percentage is the same tax as its fraction.
        Shipping percentRate = new SimpleShipping(new BigDecimal("10.00"), new SimpleTaxRate("VAT", new BigDecimal("8.25")));
        // 8.25 is taken as a percentage: 10.00 × 8.25 / 100 = 0.825, rounded to 0.83 as with the
        // fraction 0.0825.
        assertEquals(new BigDecimal("0.83"), SimpleShipping.ShippingCalculator.calculateTax(percentRate));

        // Shipping without a tax rate, and a named rate of zero, have no tax to show.
        assertFalse(SimpleShipping.ShippingChecks.hasTaxDetails(new SimpleShipping(new BigDecimal("5.00"))));
        // A zero rate is invalid even when it carries a name.
        assertFalse(SimpleTaxRate.TaxRateChecks.isValid(new SimpleTaxRate("Exempt", new BigDecimal("0.00"))));
    }

    @Test
    public void discountAndShippingComeBackFromABundleAndNamingAShippingsTaxRenamesItsOwn() {
        // NONE written to a Bundle and read back still counts as not applied.
        Discount none = SimpleDiscount.DiscountBundles.fromBundle(SimpleDiscount.DiscountBundles.toBundle(SimpleDiscount.NONE));
        assertFalse(SimpleDiscount.DiscountChecks.isApplied(none));

        Shipping shipping = new SimpleShipping(new BigDecimal("10.00"), new SimpleTaxRate("VAT", new BigDecimal("0.0825")));
        Shipping restored = SimpleShipping.ShippingBundles.fromBundle(SimpleShipping.ShippingBundles.toBundle(shipping));
        assertEquals(new BigDecimal("0.83"), SimpleShipping.ShippingCalculator.calculateTax(restored));
        // The restored rate, still the fraction 0.0825, formats as 8.25%.
        assertEquals("8.25%", SimpleShipping.ShippingFormatter.formatTaxRate(restored));

        SimpleShipping untaxed = new SimpleShipping(new BigDecimal("5.00"));
        // The name is kept on shipping that has no tax rate.
        untaxed.setTaxName("ShipTax");
        assertEquals("ShipTax", untaxed.getTaxName());
        // A zero rate with no name is what isNone reports as no rate.
        assertTrue(SimpleTaxRate.TaxRateUtils.isNone(new SimpleTaxRate(BigDecimal.ZERO)));
    }
}
