/*
 * Rounds and formats amounts with BigDecimal half-up rounding, either to two places or to the
 * number of places a currency uses. The default-currency methods read the merchant currency from
 * SDKCore on every call and store it in the static field before taking the scale from
 * getDecimalPlaces; the explicit-currency methods do not touch that field. Format methods return
 * toPlainString text and round methods return a Double.
 */
package com.paypal.merchant.sdk.currency;

import com.paypal.merchant.sdk.core.SDKCore;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Helper method for amount display format, type conversion and rounding
 */
public class CurrencyAmounts {
	/**
	 * Overwritten by every default-currency call with SDKCore's merchant currency, so a value
	 * given to setDefaultCurrency lasts only until the next such call.
	 */
	private static Currency defaultCurrency = null;
	
	public static String formatAmount(double amount) {
		// new BigDecimal(double) keeps the exact binary value, so 2.675 arrives as 2.67499... and
		// rounds to 2.67 at two places.
		return formatForDefaultCurrency(new BigDecimal(amount));
	}
	
	public static boolean isZero(BigDecimal value) {
		// compareTo ignores scale, so 0.00 counts as zero where equals would not; null also counts
		// as zero.
		return value == null || value.compareTo(BigDecimal.ZERO) == 0;
	}

	public static Double roundToDouble(double amount) {
		return roundForDefaultCurrency(new BigDecimal(amount));
	}

	// Invalid String values in the following methods throw NumberFormatException
	public static String formatAmount(String amount) {
		return formatForDefaultCurrency(new BigDecimal(amount));
	}

	public static Double roundToDouble(String amount) {
		return roundForDefaultCurrency(new BigDecimal(amount));
	}

    public static String formatTwoDecimals(double amount) {
        return new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

	public static Double roundTwoDecimals(double amount) {
        return new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
	
	public static String formatTwoDecimals(String amount) {
        return new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    public static String formatTwoDecimals(BigDecimal parsedAmount) {
        return parsedAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    public static Double roundTwoDecimals(String amount) {
        return new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static String formatForDefaultCurrency(BigDecimal parsedAmount) {
		defaultCurrency = SDKCore.getMerchantCurrency();
		// Example: 1234.5 in JPY gets scale 0 and becomes "1235", in HKD scale 1 gives "1234.5",
		// and in USD it gives "1234.50".
		return parsedAmount.setScale(CurrencyAmounts.getDecimalPlaces(defaultCurrency), BigDecimal.ROUND_HALF_UP).toPlainString();
	}
	
	public static Double roundForDefaultCurrency(BigDecimal parsedAmount) {
		defaultCurrency = SDKCore.getMerchantCurrency();
		return parsedAmount.setScale(CurrencyAmounts.getDecimalPlaces(defaultCurrency), BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static String formatForCurrency(BigDecimal parsedAmount, Currency currency) {
		return parsedAmount.setScale(CurrencyAmounts.getDecimalPlaces(currency), BigDecimal.ROUND_HALF_UP).toPlainString();
	}
	
	public static Double roundForCurrency(BigDecimal parsedAmount, Currency currency) {
		return parsedAmount.setScale(CurrencyAmounts.getDecimalPlaces(currency), BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * JPY uses no decimals, HKD uses 1 decimal; all other currencies use 2
	 */
	public static int getDecimalPlaces(Currency currency) {
		int places;
		if(currency.getCurrencyCode().equals("JPY")) 
			places = 0;
		else if (currency.getCurrencyCode().equals("HKD"))
			places = 1;
		else 
			places = 2;
		return places;
	}

	public static void setDefaultCurrency(Currency defaultCurrency) {
		CurrencyAmounts.defaultCurrency = defaultCurrency;
	}
}
