/*
 * Stateless static helpers for null-safe emptiness checks, hex output and authorisation-code
 * formatting.
 */
package com.paypal.merchant.sdk.currency;

import org.apache.commons.codec.binary.Hex;

/**
 * String checks and conversions used across the SDK.
 */
public final class StringUtils {

	/** The length of an authorisation code sent back to a chip card (EMV tag 89). */
	private static final int AUTH_CODE_LENGTH = 6;

	private StringUtils() {
	}

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** True when the string holds at least one character that is not white space. */
	public static boolean hasText(String s) {
		// Unlike isNotEmpty, a string of only spaces gives false here.
		return s != null && s.trim().length() > 0;
	}

	/** Upper-case hex of the bytes, two digits each: {0x9F, 0x02} gives "9F02". */
	public static String toHexString(byte[] bytes) {
		return Hex.encodeHexString(bytes, false);
	}

	/**
	 * The authorisation code as a chip card takes it: trimmed, then cut or padded with spaces on
	 * the right to six characters.
	 */
	public static String formatAuthCode(String authCode) {
		// authCode must not be null, because trim is called on it directly. " 12A " becomes "12A"
		// plus three spaces, and "ABCDEFGH" becomes "ABCDEF".
		StringBuilder sb = new StringBuilder(authCode.trim());
		while (sb.length() < AUTH_CODE_LENGTH) {
			sb.append(' ');
		}
		return sb.substring(0, AUTH_CODE_LENGTH);
	}
}
