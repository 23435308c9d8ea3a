package com.paypal.merchant.sdk.currency;

import java.util.Locale;

import com.paypal.merchant.sdk.impl.data.CountryCode;

public final class LocaleUtils {

	public final static Locale getDefaultLocale() {
		Locale l = Locale.getDefault();
		// A locale without both a country and a language falls back to Locale.US, so
		// getDefaultCountry always has a country to use.
		if (!l.getCountry().equals("") && !l.getLanguage().equals("")) {
			return l;
		} else {
			// Pessimistically fail back to U.S. English
			return Locale.US;
		}
	}
	
	public final static CountryCode getDefaultCountry() {
		return new CountryCode(getDefaultLocale().getCountry());
	}
}
