package com.paypal.merchant.sdk.currency;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.impl.data.CountryCode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Several static format objects are reconfigured by calls (setCurrency, applyPattern), so their
 * state depends on the last call made.
 */
public class CurrencyFormatter {
    /**
     * Shared by getSymbolPosition, which sets its currency before every format.
     */
    private static NumberFormat currencyFormat = DecimalFormat.getCurrencyInstance(LocaleUtils.getDefaultLocale()); 
	/**
	 * Split on "," and trimmed; callers sort, so the order here does not matter.
	 */
	private static String supportedCurrencies = "AUD, BRL, CAD, CZK, DKK, EUR, HKD, HUF, ILS, JPY, MYR, MXN, NOK, NZD, PHP, PLN, GBP, SGD, SEK, CHF, TWD, THB, USD"; 
	/**
	 * Checked with indexOf, so any code found as a substring of this text counts as having no
	 * decimals.
	 */
	private static String zeroDecimalCurrencies = "JPY, HUF, TWD";
	private static final Locale US_LOCALE = Locale.US;
	private static final Locale GERMANY_LOCALE = Locale.GERMANY;
	
	private static List<Currency> currencyList = null;
	
	public static final int DISPLAY_ONLY = 0;
	public static final int DISPLAY_WITH_CODE = 1;
	
	/**
	 * Format for the current region, WITHOUT currency suffix.
	 * Handles currencies without decimals as well.
	 * Empty or null amounts are treated as zero.
	 */
	public static String formatAmountString(String amount, String currencyCode){
		// Null or empty text becomes "0.00"; any other non-numeric text makes parseDouble throw
		// NumberFormatException.
		String amountForm = "0.00";
		if(amount != null && amount.length() > 0) {
			amountForm = amount;
		}
		return formatForLocale(Double.parseDouble(amountForm), currencyCode);
	}
	
	/**
	 * Format for the current region, followed by a space and the currency code.
	 */
	public static String formatWithCode(double amount, String currencyCode){		
		String amountForm = formatForLocale(amount, currencyCode);
	    
	    return amountForm + " " + currencyCode;
	}	
	
	/** 
	 * Format your double WITH Currency symbol, placed before or after the amount
	 * depending on the currency's symbol position.
	 */
	public static String formatWithSymbol(double amount, String currencyCode, boolean formatAmount){
		String amountForm = "";
		// An unsupported code makes Currency.getInstance throw IllegalArgumentException.
		String symbol = Currency.getInstance(currencyCode).getSymbol();
		String space = " ";
		// Position 0 means the symbol goes before the amount.
		boolean useSymbolPrefix = getSymbolPosition(currencyCode) == 0;
		// getSymbol returns the code itself when no symbol is known; the symbol and its space are
		// then dropped, so formatWithSymbolAndCode does not print the code twice.
		if(symbol.equals(currencyCode)) {
			symbol = "";
			space = "";
		}		

		if(useSymbolPrefix)
			amountForm += symbol + space;
		if(formatAmount)
			amountForm += formatForLocale(amount, currencyCode);
		else
			amountForm += Double.toString(amount);
		if(!useSymbolPrefix)
			amountForm += space + symbol;
		return amountForm;
	}
	
	/**
	 * Append currency code to pre-formatted and parsed string.
	 * @param parsedAmount amount string; a comma is read as the decimal point
	 * @param currencyCode currency code supported by this module
	 */
	public static String formatParsedWithCode(String parsedAmount, String currencyCode) {
		// Empty text reads as 0.0, and a comma becomes a dot, so "12,50" is 12.5; text like
		// "1,234.50" ends up with two dots and parseDouble throws.
		String amount = parsedAmount.length() > 0 ? parsedAmount : "0.0";
		return formatWithSymbolAndCode(Double.parseDouble(amount.replace(',','.')), currencyCode);
	}
	
	public static String formatWithSymbolAndCode(double amount, String currencyCode){
		return formatWithSymbol(amount, currencyCode, true) + " " + currencyCode;
	}
	public static String formatWithoutSymbol(double amount, String currencyCode){
		return formatWithSymbol(amount, currencyCode, false) + " " + currencyCode;
	}

	/**
	 * The pattern has no grouping: with decimals 1234.56 gives "1234.56" or "1234,56"; without
	 * decimals it gives "1235".
	 */
	public static String formatForLocale(double amount, String currencyCode){
		String pattern;
		DecimalFormat decFormat = null;		

		// the decimal separator follows the currency of the current region
		String region = SDKCore.getCurrentRegion().getCode();
		String currencyForRegion = currencyForCountryCode(region);
		
		// choose decimal point format and mask
		if(getDecimalSeparator(currencyForRegion).equals(",")) 
			decFormat = (DecimalFormat) DecimalFormat.getInstance(GERMANY_LOCALE);
		else
			decFormat = (DecimalFormat) DecimalFormat.getInstance(US_LOCALE);
		pattern = "#######0";
		if(hasDecimals(currencyCode))
			pattern = "#####0.00";
			
		decFormat.applyPattern(pattern);
		
		return decFormat.format(amount);
	}
	
 
	/**
	 * Format for the specified currency, not for the current region.
	 * Caller must pass the relevant currency object.
	 */
	public static String formatForCurrency(double amount, Currency currency){
		String pattern;
		DecimalFormat decFormat = null;		

		if(getDecimalSeparator(currency).equals(",")) 
			decFormat = (DecimalFormat) DecimalFormat.getInstance(GERMANY_LOCALE);
		else
			decFormat = (DecimalFormat) DecimalFormat.getInstance(US_LOCALE);
		pattern = "#######0";
		if(hasDecimals(currency))
			pattern = "#####0.00";
			
		decFormat.applyPattern(pattern);
		
		return decFormat.format(amount);
	}
	
	/**
	 * @return Currency label with symbol, e.g. "USD ($)"
	 */
	public static String labelWithSymbol(String currencyCode) {
		return currencyCode + " (" + getSymbol(currencyCode) + ")";
	}
	/**
	 * @return label used for default currency for merchant's physical location
	 */
	public static String getDefaultCurrencyLabel() {
		// The region maps through currencyForCountryCode, so an unlisted region shows the USD
		// label.
		String regionCode = SDKCore.getCurrentRegion().getCode();
		String currencyCode = currencyForCountryCode(regionCode);
		return labelWithSymbol(currencyCode);
	}
	
	/**
	 * @return list of currencies the service can process
	 */
	public static List<Currency> getCurrencyList() {
		// Built once and cached; every caller gets the same mutable list, sorted by code.
		if(currencyList == null) {
			currencyList = new ArrayList<Currency>();
			String[] codes = supportedCurrencies.split(",");
			for (String code: codes) {
				currencyList.add(Currency.getInstance(code.trim()));
			}
			Collections.sort(currencyList, new CurrencyComparator());
		}
		return currencyList;
	}
	/**
	 * @return list of currencies, as currency codes only, that the service can process
	 */
	public static List<String> getCurrencyCodes() {
		// Built fresh on each call and sorted alphabetically.
		List<String> currencyCodes = new ArrayList<String>();
		String[] codes = supportedCurrencies.split(",");
		for (String code: codes) {
			currencyCodes.add(code.trim());
		}
		Collections.sort(currencyCodes);
		return currencyCodes;
	}
	
	/**
	 * @param currencyCode
	 * @return whether or not the currency supports display of decimals
	 */
	public static boolean hasDecimals(String currencyCode) {
		// A case-insensitive substring test, e.g. "huf" has no decimals and "USD" has.
		return zeroDecimalCurrencies.indexOf(currencyCode.toUpperCase()) == -1;
	}
	
	public static boolean hasDecimals(Currency currency) {
		return zeroDecimalCurrencies.indexOf(currency.getCurrencyCode().toUpperCase()) == -1;
	}
	
	
	/**
	 * Returns the digits, commas and periods of the formatted amount, with the currency symbol removed.
	 * @param amount	raw string
	 * @param currencyCode	currency used for formatting and for the symbol
	 * @return  part of the string representing of the desired value only
	 */
	public static String extractDigits(String amount, String currencyCode) {
		// Keeps only digits, commas and dots from the formatted value, e.g. "12.5" in USD gives
		// "12.50" or "12,50" depending on the region separator.
		String amountString = formatAmountString(amount, currencyCode);
		String digits = "";
		String symbol = getSymbol(currencyCode);
		String cleaned = amountString.replace(symbol," ");
		cleaned = cleaned.trim();
		for (int i=0; i<cleaned.length(); i++) {
			char c = cleaned.charAt(i);
			// add all chars for digits and any comma or period
			if((c >= '0' && c <= '9') || (c == ',') || (c == '.'))
				digits += c;		
		}
		return digits;
	}
	
	/**
	 * @param s
	 * @return whether the text starts with a character other than a digit, comma or period
	 */
	public static boolean startsWithSymbol(CharSequence s) {
		boolean startsWithSymbol = false;
		// Null or empty text counts as not starting with a symbol.
		int len = s == null ? 0 : s.length();
		if(len > 0) {
			char first = s.charAt(0);
			// Current scheme: anything that IS NOT a digit, comma or period is assumed to be a symbol character
			startsWithSymbol = !(Character.isDigit(first) || (first == '.') || (first == ','));
		}
		return startsWithSymbol;
	}
	
	
	/**
	 * @return if symbol goes before (0) or after (1) to currency amounts for profile locale
	 */
	public static int getSymbolPosition() {
		String regionCode = SDKCore.getCurrentRegion().getCode();
		String currencyCode = currencyForCountryCode(regionCode);
		return getSymbolPosition(currencyCode);
	}
	public static int getSymbolPosition(String currencyCode) {
		currencyFormat.setCurrency(Currency.getInstance(currencyCode));
		// Formats a sample number: if the text starts with the digit 1 the result is 1 (symbol
		// after), otherwise 0 (symbol before), e.g. "$1,234.56" gives 0.
		String s = currencyFormat.format(1234.56);
		int index = s.indexOf("1");
		if (index != 0)
			index = 0;
		else
			index = 1;
		return index;
	}
	public static int getSymbolPosition(Currency currency) {
		currencyFormat.setCurrency(currency);
		String s = currencyFormat.format(1234.56);
		int index = s.indexOf("1");
		if (index != 0)
			index = 0;
		else
			index = 1;
		return index;
	}
	/**
	 * The separator is the one the current region's locale writes; the currency alone does not
	 * set it.
	 */
	public static String getDecimalSeparator(String currencyCode) {
		DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(LocaleUtils.getLocale(SDKCore.getCurrentRegion())));
		df.setCurrency(Currency.getInstance(currencyCode));
		String s = df.format(1.56);
		int ofs = s.indexOf(".");
		// A dot after the first character gives "."; anything else is reported as ",".
		return ofs > 0 ? "." : ",";
	}
	
	public static String getDecimalSeparator(Currency currency) {
		DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(LocaleUtils.getLocale(SDKCore.getCurrentRegion())));
		df.setCurrency(currency);
		String s = df.format(1.56);
		int ofs = s.indexOf(".");
		return ofs > 0 ? "." : ",";
	}

	public static String getDecimalSeparator() {
		String regionCode = SDKCore.getCurrentRegion().getCode();
		String currencyCode = currencyForCountryCode(regionCode);
		return getDecimalSeparator(currencyCode);
	}
	public static char getDecimalSeparatorChar() {
		String s = getDecimalSeparator();
		// getDecimalSeparator returns only "." or ",", so the first char is the whole separator.
		return s.charAt(0);
	}
	public static char getDecimalSeparatorChar(String currencyCode) {
		String s = getDecimalSeparator(currencyCode);
		return s.charAt(0);
	}
	
	/**
	 * @param amount	raw currency string, w/ separator as defined by US or German convention
	 * @return decimal-only value in form valid for Double.parseDouble
	 */
	public static String extractNumericAmount(String amount, String currencyCode) {
		// Returns "" when nothing is kept or when any error occurs (null amount, unknown code),
		// and null for a lone separator.
		String value = "";
		try {
	        String sepString = getDecimalSeparator(currencyCode);
			StringBuffer sbNum;
			
			// Dot currencies keep digits and dots, so "1,234.50" gives "1234.50"; comma currencies
			// drop dots and turn commas into dots, so "1.234,50" gives "1234.50".
			if (sepString.equals(".")) {
				sbNum = new StringBuffer();
				for (int i=0; i<amount.length(); i++) {
					char c = amount.charAt(i);
					if (((c >= '0') && (c <= '9')) | (c == '.'))
						sbNum.append(c);
				}
				value = sbNum.toString() ;
			}
			else {
				// comma separator
				sbNum = new StringBuffer();
				for (int i=0; i<amount.length(); i++) {
					char c = amount.charAt(i);
					if (((c >= '0') && (c <= '9')) || (c == ',')) {
						if (c == ',') sbNum.append('.');
						else sbNum.append(c);
					}
				}
				value = sbNum.toString() ;
			}
			
			// a lone separator is not a valid number
			if(value.equals(".")){
				value = null;
			}
		} catch (Throwable e) {
			SdkLog.exception("getNumericalPartOfAmount", "EXCEPTION!", e);
		}
        return value;
	}
	/**
	 * @param amount
	 * @return raw string for numeric portion of value
	 */
	public static String extractNumericAmount(String amount) {
		String regionCode = SDKCore.getCurrentRegion().getCode();
		String currencyCode = currencyForCountryCode(regionCode);
		return extractNumericAmount(amount, currencyCode);
	}
	
	
	/**
	 * @param currencyCode
	 * @return symbol for server currency code
	 */
	public static String getSymbol(String currencyCode) {
		return Currency.getInstance(currencyCode).getSymbol();
	}
	/**
	 * @return Currency symbol for merchant's active location
	 */
	public static String getDefaultSymbol() {
		String regionCode = SDKCore.getCurrentRegion().getCode();
		String currencyCode = currencyForCountryCode(regionCode);
		return getSymbol(currencyCode);
	}
	
	
	/**
	 * Either separator counts, whatever the region.
	 */
	public static boolean containsSeparator(CharSequence chars) {
		String s = chars.toString();
		return s.indexOf('.') != -1 || s.indexOf(',') != -1;
	}

	// decimal separator found by formatting a test number; ' ' for currencies without decimals
	public static char getFormattedSeparatorChar(String currencyCode) {
		char c = ' ';
		if(hasDecimals(currencyCode)) {
			// 1.23f is a float, but the two-decimal pattern still shows "23", so the char just
			// before "23" is the separator.
			String formatted = formatForLocale(1.23f, currencyCode);
			int ofs = formatted.indexOf("23");
			c = formatted.charAt(ofs - 1);
		}
		return c;
	}
	public static char getDecimalSeparatorChar(Currency currency) {
		// Currency.toString returns its ISO code.
		return getFormattedSeparatorChar(currency.toString());
	}
	
	public static int getFractionDigitCount(String currencyCode) {
		// With a decimal pattern the text is "1.23" or "1,23", giving a count of 2.
		String formatted = formatForLocale(1.23f, currencyCode);
		int ofs = formatted.indexOf("23");
		// a currency without decimals shows no "23"
		return ofs < 0 ? 0 : formatted.length() - ofs;
	}
	public static int getFractionDigitCount(Currency currency) {
		return getFractionDigitCount(currency.toString());
	}
		
	// Parse an integer percentage value from the digits of the string, capped at 100.
	// Returns "" when there are no digits, or when the value is 0 and hasMaxChars is false.
	public static String parsePercentage(String s, boolean hasMaxChars) {
		if(s == null) s = "";
		String numerals = "";
		String result = "";		
		// keep at most 3 digits
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if((c >= '0' && c <= '9') && (numerals.length() < 3))
				numerals += c;
		}		
		
		if(numerals.length() > 0) {
			// E.g. "250%" gives "100", "07" gives "7", and "1234" keeps only "123", which is then
			// capped to 100.
			int percentage = Integer.parseInt(numerals);
			// prevent illegal percentage values >100
			if (percentage > 100) 
				percentage = 100;
			// zero only when allowed
			if((percentage > 0) || hasMaxChars)
				result = "" + percentage;
		}
		return result;
	}
	

	static final String PATTERN_DECIMAL_DOT = "######0.00";
	static final String PATTERN_DECIMAL_COMMA = "######0,00";
	static final String PATTERN_WHOLE = "########0";

	/**
	 * Shared instances: setFormatForCurrency reapplies a pattern, so activeFormat keeps whatever
	 * was set last.
	 */
	static final DecimalFormat dotFormat = (DecimalFormat) DecimalFormat.getInstance(US_LOCALE);
	static final DecimalFormat commaFormat = (DecimalFormat) DecimalFormat.getInstance(GERMANY_LOCALE);
	public static final DecimalFormat wholeFormat = new DecimalFormat("#######0");
	/**
	 * Null until setFormatForCurrency or resetFormatForDefault runs, and formatAmountInput depends
	 * on it.
	 */
	public static DecimalFormat activeFormat;
	
	public static void setFormatForCurrency(String currencyCode) {
		// Zero-decimal currencies take whole-number input; others read digits as minor units, and
		// the dot or comma format is picked from the region's currency, not from the code passed
		// in.
		if(!hasDecimals(currencyCode)) {
			amountInMinorUnits = false;
			activeFormat = wholeFormat; 
		}
		else {
			amountInMinorUnits = true;
			String regionCode = SDKCore.getCurrentRegion().getCode();
			String defaultCurrencyCode = currencyForCountryCode(regionCode);
			DecimalFormat format = getDecimalSeparator(defaultCurrencyCode).equals(".") ? dotFormat : commaFormat;
			activeFormat = format;
			// In a pattern '.' is the decimal placeholder, and output uses the format's own
			// separator, so commaFormat prints "12,50".
			activeFormat.applyPattern(PATTERN_DECIMAL_DOT);
		}
	}
	
	public static void resetFormatForDefault() {
		String regionCode = SDKCore.getCurrentRegion().getCode();
		String defaultCurrencyCode = currencyForCountryCode(regionCode);		
		setFormatForCurrency(defaultCurrencyCode);
	}
	
	
	public static boolean amountInMinorUnits = true; // entered digits are divided by 100 when true
	public static String formatAmountInput(String s, boolean hasMaxChars) {
		String numerals = "";
		String result = "";
		if(s == null) s = "";
		
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			// At most 8 digits are kept, so in minor units the largest input is 999999.99.
			if((c >= '0' && c <= '9') && (numerals.length() < 8))
				numerals += c;
		}
		
		if (numerals.length() > 0) {
			// E.g. "1250" becomes 12.50 in minor units or 1250 whole; "0" gives "" unless
			// hasMaxChars is true.
			double d = Double.parseDouble(numerals);
			if(amountInMinorUnits) d /= 100.0;
			// zero only when allowed
			if(d > 0 || hasMaxChars)
				result = activeFormat.format(d);
		}
		return result;
	}

	public static String currencyForCountry(CountryCode country) {
		return currencyForCountryCode(country.getCode());
	}
	
	/**
	 * Case-insensitive; "GB" and "UK" both give GBP, ZA gives USD, and any unlisted code falls
	 * back to USD. A null code throws NullPointerException.
	 */
	public static String currencyForCountryCode(String regionCode) {
		String currencyCode;
		if(regionCode.equalsIgnoreCase("AU"))
			currencyCode = "AUD";
		else if (regionCode.equalsIgnoreCase("GB"))
			currencyCode = "GBP";
		else if (regionCode.equalsIgnoreCase("UK"))
			currencyCode = "GBP";
		else if (regionCode.equalsIgnoreCase("CA"))
			currencyCode = "CAD";
		else if (regionCode.equalsIgnoreCase("AT"))
			currencyCode = "EUR";
		else if (regionCode.equalsIgnoreCase("CZ"))
			currencyCode = "CZK";
		else if (regionCode.equalsIgnoreCase("DK"))
			currencyCode = "DKK";
		else if (regionCode.equalsIgnoreCase("FR"))
			currencyCode = "EUR";
		else if (regionCode.equalsIgnoreCase("DE"))
			currencyCode = "EUR";
		else if (regionCode.equalsIgnoreCase("HU"))
			currencyCode = "HUF";
		else if (regionCode.equalsIgnoreCase("IE"))
			currencyCode = "EUR";
		else if (regionCode.equalsIgnoreCase("IT"))
			currencyCode = "EUR";
		else if (regionCode.equalsIgnoreCase("NL"))
			currencyCode = "EUR";
		else if (regionCode.equalsIgnoreCase("PL"))
			currencyCode = "PLN";
		else if (regionCode.equalsIgnoreCase("PT"))
			currencyCode = "EUR";
		else if (regionCode.equalsIgnoreCase("ES"))
			currencyCode = "EUR";
		else if (regionCode.equalsIgnoreCase("SE"))
			currencyCode = "SEK";
		else if (regionCode.equalsIgnoreCase("ZA"))
			currencyCode = "USD";
		else if (regionCode.equalsIgnoreCase("NZ"))
			currencyCode = "NZD";
		else if (regionCode.equalsIgnoreCase("LT"))
			currencyCode = "EUR";
		else if (regionCode.equalsIgnoreCase("JP"))
			currencyCode = "JPY";
		else // all other countries default to US dollar
			currencyCode = "USD";
		return currencyCode;
	}

	
	public static String formatWithSymbolAndCode(double amount, Currency currency){
		// Code and symbol end up on opposite sides: the prefix form gives "$ 12.50 USD", the
		// suffix form "EUR 12,50 €".
		boolean useSymbolPrefix = getSymbolPosition(currency) == 0;
		
		String amountForm = "";
		String symbol = currency.getSymbol();
		try {
			if(!useSymbolPrefix){
				amountForm += currency.getCurrencyCode() + " ";
			}	
			
			if(useSymbolPrefix){
				amountForm += symbol + " ";
			}
			
			amountForm += formatForCurrency(amount, currency);			
			
			if(!useSymbolPrefix) {
				amountForm += " " + symbol;
			}
			
			if(useSymbolPrefix) {
				amountForm += " " + currency.getCurrencyCode();
			}
		} catch (NumberFormatException e) {
			amountForm = "";
		}
		return amountForm;
	}

	
	/**
	 * Formats a parsed amount for the current region with the currency symbol.
	 * @param parsedAmount	Value and separated decimal as entered by user, with no symbol
	 * @param currencyCode	Determines decimal separator and symbol position
	 * @return Value in region presentation with symbol, or "" if it cannot be parsed
	 */
	public static String formatParsedAmount(String parsedAmount, String currencyCode) {
		// An unknown code throws here, before the try; only unparseable amounts return "".
		String sym = Currency.getInstance(currencyCode).getSymbol();
		String sep = " ";
		if(sym.equals(currencyCode)) { sym=""; sep=""; }

		boolean leadingSymbol = CurrencyFormatter.getSymbolPosition(currencyCode) == 0;
		String result = "";
		try {
			double value = parseAmount(parsedAmount, currencyCode);
			if(leadingSymbol) result+=sym+sep;
			result += formatForLocale(value, currencyCode);
			if(!leadingSymbol) result += sep+sym;
		}
		catch (NumberFormatException e) {
			result = "";
		}
		return result;
	}
	
	public static double parseAmount(String parsedAmount, String currencyCode) throws NumberFormatException {
		String sep = getDecimalSeparator(currencyCode);
		// Holds for every value getDecimalSeparator returns, which is "." or ",".
		Assert.assertTrue("NYI - multi-char decimal separator " + sep, sep.length()==1);
		
		// keep only digits and the separator; the last separator becomes the decimal point
		String cleaned = parsedAmount.replaceAll("[^0-9" + sep + "]", "");
		// With ",", "1.234,5" cleans to "1234,5" and becomes "1234.5"; a trailing separator such
		// as "12," leaves one part after split, so "12," reaches parseDouble and throws. Empty
		// text also throws.
		String parts[] = cleaned.split("[" + sep + "]");			
		if(parts.length > 1) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parts.length - 1; i++)
				sb.append(parts[i]);
			sb.append(".");
			sb.append(parts[parts.length-1]);
			cleaned = sb.toString();
		}
		return Double.parseDouble(cleaned);
	}
}
