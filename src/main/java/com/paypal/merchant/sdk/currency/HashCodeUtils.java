package com.paypal.merchant.sdk.currency;

import java.util.Currency;
import java.util.Date;

import com.paypal.merchant.sdk.impl.data.CountryCode;

/**
 * A utility which provides hashcode generation utilities
 */
public final class HashCodeUtils {

	/**
	 * Prime multiplier used in hash generation (47)
	 */
	public static final int PRIME = 47;
	/**
	 * Factor applied by multiplyBy to the running index; PRIME is not referenced by any method in
	 * this class.
	 */
	private static final int MULTIPLIER = 37;

	/**
	 * Return a partial hash index multiplied by standard prime.
	 *
	 * @param index The index to multiply
	 * @return The multiplied index.
	 */
	private static int multiplyBy(final int index) {
		// Int overflow wraps silently, so a long chain of appends still yields a value rather than
		// an error. For example, index 2 becomes 74.
		return MULTIPLIER * index;
	}

	/**
	 * Append the hash of the supplied value to the existing index
	 *
	 * @param index The existing index.
	 * @param value The value to append into the hash.
	 * @return The new hash index.
	 */
	public static int append(final int index, final boolean value) {
		// True adds 1 and false adds 0, so append(1, true) is 38 and append(1, false) is 37.
		return multiplyBy( index) + ( value ? 1 : 0);
	}

	/**
	 * Append the hash of the supplied value to the existing index.
	 *
	 * @param index The existing index.
	 * @param value The value to append into the hash.
	 * @return The new hash index.
	 */
	public static int append(final int index, final char value) {
		return multiplyBy( index) + value;
	}

	/**
	 * Append the hash of the supplied value to the existing index.
	 *
	 * @param index The existing index.
	 * @param value The value to append into the hash.
	 * @return The new hash index.
	 */
	public static int append(final int index, final int value) {
		return multiplyBy( index) + value;
	}

	/**
	 * Append the hash of the supplied value to the existing index.
	 *
	 * @param index The existing index.
	 * @param value The value to append into the hash.
	 * @return The new hash index.
	 */
	public static int append(final int index, final long value) {
		// Folds the high 32 bits into the low 32 bits so both halves affect the hash. For example,
		// 1L << 32 gives (int) 0x100000001, which is 1.
		return multiplyBy( index) + (int) ( value ^ ( value >>> 32));
	}

	/**
	 * Append the hash of the supplied value to the existing index.
	 *
	 * @param index The existing index.
	 * @param value The value to append into the hash.
	 * @return The new hash index.
	 */
	public static int append(final int index, final float value) {
		// Hashes the bit pattern, so 0.0f and -0.0f contribute different values while all NaNs
		// contribute the same one.
		return append( index, Float.floatToIntBits( value));
	}

	/**
	 * Append the hash of the supplied value to the existing index.
	 *
	 * @param index The existing index.
	 * @param value The value to append into the hash.
	 * @return The new hash index.
	 */
	public static int append(final int index, final double value) {
		// Goes through the long overload, so the 64-bit pattern is folded the same way.
		return append( index, Double.doubleToLongBits( value));
	}

	/**
	 * Append the hash of the supplied value to the existing index.
	 *
	 * @param index The existing index.
	 * @param value The value to append into the hash.
	 * @return The new hash index.
	 */
	public static int append(final int index, final Date value) {
		// Unlike the String, CountryCode and Currency overloads, a null Date is not handled here
		// and throws NullPointerException.
		return append( index, value.getTime());
	}

	/**
	 * Append the hash of the supplied value to the existing index.
	 *
	 * @param index The existing index.
	 * @param value The value to append into the hash.
	 * @return The new hash index.
	 */
	public static int append(final int index, final String value) {
		// Null contributes the same as a value whose hashCode is 0.
		if ( value == null) {
			return append( index, 0);
		}
		return append( index, value.hashCode());
	}

	/**
	 * Append the hash of the supplied value to the existing index.
	 *
	 * @param index The existing index.
	 * @param value The value to append into the hash.
	 * @return The new hash index.
	 */
	public static int append(final int index, final CountryCode value) {
		if ( value == null) {
			return append( index, 0);
		}
		return append( index, value.hashCode());
	}

	/**
	 * Append the hash of the supplied value to the existing index.
	 *
	 * @param index The existing index.
	 * @param value The value to append into the hash.
	 * @return The new hash index.
	 */
	public static int append(final int index, final Currency value) {
		if ( value == null) {
			return append( index, 0);
		}
		return append( index, value.hashCode());
	}

}
