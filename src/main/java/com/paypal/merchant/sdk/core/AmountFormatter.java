/*
 * Declares the region and currency queries, and the amount and price formatting, that the SDK
 * reaches through one shared instance. SDKCore holds a DefaultAmountFormatter as that instance and
 * uses getDefaultRegion and getCurrency to pick a fallback merchant currency.
 */
package com.paypal.merchant.sdk.core;

import com.paypal.merchant.sdk.impl.data.CountryCode;

import java.util.Currency;
import java.util.Locale;

public interface AmountFormatter
{
    CountryCode getDefaultRegion();

    boolean isSupported(CountryCode countryCode);

    String getRegionName(CountryCode countryCode);

    String normalizeCode(String code);

    Locale getLocale(CountryCode countryCode);

    String getCurrencySymbol(CountryCode countryCode);

    String getLocaleTag(CountryCode countryCode);

    boolean hasCustomFormat(CountryCode countryCode);

    Currency getCurrency(CountryCode countryCode);

    boolean hasDecimals(CountryCode countryCode);

    boolean isZeroDecimal(CountryCode countryCode);

    boolean isValidCurrencyCode(String currencyCode);

    boolean isSymbolPrefixed(CountryCode countryCode);

    String formatPrice(String amount, String currencyCode);

    String formatAmount(CountryCode countryCode, String amount);

    /**
     * Paired with isCommercialCountry; in DefaultAmountFormatter the two give opposite answers for
     * the same support check.
     */
    boolean isNonFullMobileCountry(CountryCode countryCode);

    boolean isCommercialCountry(CountryCode countryCode);
}
