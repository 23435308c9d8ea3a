/*
 * Answers each AmountFormatter query by passing its arguments unchanged to the LocaleUtils static
 * method of the same name and returning that result. The class therefore holds no state, and one
 * instance can be shared, as SDKCore does. The only derived answers are the two region
 * classifications at the end, and both are built on LocaleUtils.isSupported.
 */
package com.paypal.merchant.sdk.core;

import com.paypal.merchant.sdk.currency.LocaleUtils;
import com.paypal.merchant.sdk.impl.data.CountryCode;

import java.util.Currency;
import java.util.Locale;

public class DefaultAmountFormatter
        implements AmountFormatter
{
    /**
     * SDKCore.getCurrentRegion returns this region, so it also decides the merchant-currency
     * fallback in SDKCore.getMerchantCurrency.
     */
    public CountryCode getDefaultRegion()
    {
        return LocaleUtils.getDefaultCountry();
    }

    public String getRegionName(CountryCode countryCode)
    {
        return LocaleUtils.getRegionName(countryCode);
    }

    public boolean isSupported(CountryCode countryCode)
    {
        return LocaleUtils.isSupported(countryCode);
    }

    public String getCurrencySymbol(CountryCode countryCode)
    {
        return LocaleUtils.getCurrencySymbol(countryCode);
    }

    public boolean isSymbolPrefixed(CountryCode countryCode)
    {
        return LocaleUtils.isSymbolPrefixed(countryCode);
    }

    public Currency getCurrency(CountryCode countryCode)
    {
        return LocaleUtils.getCurrency(countryCode);
    }

    public boolean hasDecimals(CountryCode countryCode)
    {
        return LocaleUtils.hasDecimals(countryCode);
    }

    public boolean isZeroDecimal(CountryCode countryCode)
    {
        return LocaleUtils.isZeroDecimal(countryCode);
    }

    public boolean isValidCurrencyCode(String currencyCode)
    {
        return LocaleUtils.isValidCurrencyCode(currencyCode);
    }

    public String formatAmount(CountryCode countryCode, String amount)
    {
        return LocaleUtils.formatAmount(countryCode, amount);
    }

    public String getLocaleTag(CountryCode countryCode)
    {
        return LocaleUtils.getLocaleTag(countryCode);
    }

    public String formatPrice(String amount, String currencyCode)
    {
        return LocaleUtils.formatPrice(amount, currencyCode);
    }

    public String normalizeCode(String code)
    {
        return LocaleUtils.normalizeCode(code);
    }

    public Locale getLocale(CountryCode countryCode)
    {
        return LocaleUtils.getLocale(countryCode);
    }

    public boolean hasCustomFormat(CountryCode countryCode)
    {
        return LocaleUtils.hasCustomFormat(countryCode);
    }

    /**
     * A region whose own currency the service does not process is not fully served.
     */
    public boolean isNonFullMobileCountry(CountryCode countryCode)
    {
        // Negates the same check that isCommercialCountry returns, so for a given answer from
        // LocaleUtils.isSupported exactly one of the two is true.
        return !LocaleUtils.isSupported(countryCode);
    }

    public boolean isCommercialCountry(CountryCode countryCode)
    {
        // Same value as isSupported, so any change to what counts as supported moves this result
        // and the negated one above together.
        return LocaleUtils.isSupported(countryCode);
    }
}
