/*
 * Stateless static conversions between hex text, integers, dates and byte arrays for building
 * terminal commands; the private constructor prevents instances.
 */
package com.paypal.merchant.sdk.bond.protocol;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Byte helpers for the terminal protocol: hex (upper case, as the TLV index keys are), big-endian
 * integers, concatenation and BCD dates.
 */
final class ByteCodec {

	private ByteCodec() {
	}

	static byte[] hexToBytes(final String hex) {
		try {
			return Hex.decodeHex(hex);
		} catch (final DecoderException e) {
			// Odd-length or non-hex input becomes an unchecked IllegalArgumentException, so
			// callers need no checked catch.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	static byte[] fromHex(final String hex) {
		return hexToBytes(hex);
	}

	static String toHex(final byte[] bytes) {
		// false asks for upper-case digits, so {0x9f, 0x0a} gives "9F0A".
		return Hex.encodeHexString(bytes, false);
	}

	/**
	 * Big-endian in as few bytes as the value needs, at least one.
	 */
	static byte[] toBytes(final int value) {
		// The mask reads the int as unsigned, so -1 gives four bytes FF FF FF FF rather than
		// eight.
		return toBytes((long) value & 0xFFFFFFFFL);
	}

	static byte[] toBytes(final int value, final int width) {
		return toBytes((long) value, width);
	}

	static byte[] toBytes(final long value) {
		int width = 1;
		// Widens until no set bits remain above the width: 0x1234 stops at two bytes, giving 12
		// 34, and 0 gives the single byte 00.
		while (width < 8 && (value >>> (8 * width)) != 0) {
			width++;
		}
		return toBytes(value, width);
	}

	static byte[] toBytes(final long value, final int width) {
		final byte[] bytes = new byte[width];
		for (int i = 0; i < width; i++) {
			// Fills from the last byte backwards; a width too small for the value keeps only its
			// low bytes, so 0x1234 at width 1 gives 34.
			bytes[width - 1 - i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}

	static byte[] concat(final byte[] first, final byte[] second) {
		final byte[] joined = new byte[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	static byte[] dateToBcd(final Date date) {
		// The six decimal digits, formatted in the default time zone, are read as hex, so each
		// pair of digits becomes one byte with the two digits as its nibbles, which is BCD.
		return hexToBytes(new SimpleDateFormat("yyMMdd").format(date));
	}

	static byte[] timeToBcd(final Date date) {
		return hexToBytes(new SimpleDateFormat("HHmmss").format(date));
	}
}
