/*
 * Converts bytes to Base64 text and back through Android's codec, shared as one instance since the
 * class holds no state.
 */
package com.bravara.network;

import android.util.Base64;

/**
 * Base64 for the image bytes sent to and read back from the deposit service. Decoding accepts line
 * breaks inside the text.
 */
public class Base64Encoder {

	private static final Base64Encoder INSTANCE = new Base64Encoder();

	public static Base64Encoder getInstance() {
		return INSTANCE;
	}

	public String encode(byte[] data) {
		// NO_WRAP puts the whole result on one line, so three bytes give exactly four characters
		// with no trailing newline.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
