/*
 * Orders Currency objects alphabetically by ISO code; compare casts its raw Object arguments to
 * Currency, so other types throw ClassCastException.
 */
package com.paypal.merchant.sdk.currency;

import java.util.Comparator;
import java.util.Currency;

public class CurrencyComparator implements Comparator {
	
	public int compareByCode(Currency currency, Currency other) {
        return currency.getCurrencyCode().compareTo(other.getCurrencyCode());
    }

	@Override
	public int compare(Object c1, Object c2) {
		return compareByCode((Currency) c1, (Currency) c2);
	}
}
