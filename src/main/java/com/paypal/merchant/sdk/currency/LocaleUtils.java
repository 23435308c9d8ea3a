package com.paypal.merchant.sdk.currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import android.icu.util.ULocale;

import com.paypal.merchant.sdk.impl.data.CountryCode;

public final class LocaleUtils {

	public final static Locale getDefaultLocale() {
		Locale locale = Locale.getDefault();
		// A locale without both a country and a language falls back to Locale.US, so
		// getDefaultCountry always has a country to use.
		if (!locale.getCountry().equals("") && !locale.getLanguage().equals("")) {
			return locale;
		} else {
			// Pessimistically fail back to U.S. English
			return Locale.US;
		}
	}
	
	public final static CountryCode getDefaultCountry() {
		return new CountryCode(getDefaultLocale().getCountry());
	}

	/**
	 * The region's name in the default locale, e.g. "Germany" for DE.
	 */
	public static String getRegionName(CountryCode countryCode) {
		return new Locale("", countryCode.getCode()).getDisplayCountry(getDefaultLocale());
	}

	/**
	 * A region is supported when its own currency is one the service processes.
	 */
	public static boolean isSupported(CountryCode countryCode) {
		try {
			Currency local = Currency.getInstance(new Locale("", normalizeCode(countryCode.getCode())));
			return local != null && CurrencyFormatter.getCurrencyCodes().contains(local.getCurrencyCode());
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static String getCurrencySymbol(CountryCode countryCode) {
		return getCurrency(countryCode).getSymbol(getLocale(countryCode));
	}

	/**
	 * True when the region writes the currency symbol before the amount, e.g. "$1.00" but "1,00 €".
	 */
	public static boolean isSymbolPrefixed(CountryCode countryCode) {
		NumberFormat format = NumberFormat.getCurrencyInstance(getLocale(countryCode));
		format.setCurrency(getCurrency(countryCode));
		return !Character.isDigit(format.format(1).charAt(0));
	}

	/**
	 * The currency the SDK uses for the region (CurrencyFormatter.currencyForCountry).
	 */
	public static Currency getCurrency(CountryCode countryCode) {
		return Currency.getInstance(CurrencyFormatter.currencyForCountry(countryCode));
	}

	public static boolean hasDecimals(CountryCode countryCode) {
		return CurrencyFormatter.hasDecimals(getCurrency(countryCode));
	}

	public static boolean isZeroDecimal(CountryCode countryCode) {
		return !hasDecimals(countryCode);
	}

	/**
	 * True for an ISO 4217 code such as "USD".
	 */
	public static boolean isValidCurrencyCode(String currencyCode) {
		try {
			return Currency.getInstance(currencyCode) != null;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * The amount written as the region writes numbers, with the decimals of its currency and no
	 * symbol: "1234.5" gives "1,234.50" for US, "1.234,50" for DE and "1,235" for JP.
	 */
	public static String formatAmount(CountryCode countryCode, String amount) {
		return format(NumberFormat.getNumberInstance(getLocale(countryCode)), getCurrency(countryCode), amount);
	}

	/**
	 * The BCP 47 tag of the region's locale, e.g. "de-DE".
	 */
	public static String getLocaleTag(CountryCode countryCode) {
		return getLocale(countryCode).toLanguageTag();
	}

	/**
	 * The amount as a price in the given currency, written the default locale's way: "1234.5" in
	 * EUR gives "€1,234.50" in en_US and "1.234,50 €" in de_DE.
	 */
	public static String formatPrice(String amount, String currencyCode) {
		return format(NumberFormat.getCurrencyInstance(getDefaultLocale()), Currency.getInstance(currencyCode), amount);
	}

	/**
	 * Upper-cases and trims a region code; "UK" becomes the ISO code "GB".
	 */
	public static String normalizeCode(String code) {
		String normalized = code.trim().toUpperCase(Locale.US);
		return normalized.equals("UK") ? "GB" : normalized;
	}

	/**
	 * The default locale when it is in the region, else the region's most likely locale, e.g.
	 * de_DE for DE and ja_JP for JP.
	 */
	public static Locale getLocale(CountryCode countryCode) {
		String region = normalizeCode(countryCode.getCode());
		Locale defaultLocale = getDefaultLocale();
		if (defaultLocale.getCountry().equals(region)) {
			return defaultLocale;
		}
		ULocale likely = ULocale.addLikelySubtags(new ULocale("und_" + region));
		return new Locale(likely.getLanguage(), region);
	}

	/**
	 * True when the SDK writes the region's currency with other decimals than ISO 4217 gives it,
	 * e.g. HKD with one, HUF without.
	 */
	public static boolean hasCustomFormat(CountryCode countryCode) {
		Currency currency = getCurrency(countryCode);
		int places = hasDecimals(countryCode) ? CurrencyAmounts.getDecimalPlaces(currency) : 0;
		return places != currency.getDefaultFractionDigits();
	}

	private static String format(NumberFormat format, Currency currency, String amount) {
		int places = CurrencyFormatter.hasDecimals(currency) ? CurrencyAmounts.getDecimalPlaces(currency) : 0;
		format.setCurrency(currency);
		format.setMinimumFractionDigits(places);
		format.setMaximumFractionDigits(places);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(new BigDecimal(amount));
	}
}
