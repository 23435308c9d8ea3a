/*
 * Splits a raw reply into its data and two trailing status bytes, kept as unsigned ints from 0 to
 * 255.
 */
package com.paypal.merchant.sdk.bond.protocol;

import java.util.Arrays;

/**
 * A response APDU from the terminal: response data followed by the status words SW1 SW2.
 */
class ApduResponse {

	private final byte[] data;
	private final int sw1;
	private final int sw2;

	/**
	 * Fewer than two bytes give no data and status 00 00.
	 */
	ApduResponse(final byte[] apdu) {
		final int length = apdu.length;
		if (length < 2) {
			data = new byte[0];
			sw1 = 0;
			sw2 = 0;
		} else {
			// Copies all but the last two bytes, so a reply of exactly two bytes gives empty data.
			data = Arrays.copyOf(apdu, length - 2);
			sw1 = apdu[length - 2] & 0xFF;
			sw2 = apdu[length - 1] & 0xFF;
		}
	}

	byte[] getData() {
		return data;
	}

	int getSw12() {
		// Joins the status words into one number: SW1 0x90 with SW2 0x00 gives 0x9000.
		return (sw1 << 8) | sw2;
	}

	/** SW1, unsigned. */
	int getSw1() {
		return sw1;
	}

	/** SW2, unsigned. */
	int getSw2() {
		return sw2;
	}
}
