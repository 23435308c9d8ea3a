/*
 * Turns the byte stream from the reader thread into whole frames for BondTerminal.parseTlvs, and
 * passes link events on unchanged to BondTerminal's callback. pending carries a partial frame from
 * one read to the next and is cleared on each new connection.
 */
package com.paypal.merchant.sdk.bond.protocol;

import java.util.Arrays;

/**
 * Between the link and the terminal driver: gathers the bytes read into whole frames
 * (NAD PCB LEN INF LRC) for the driver, and reports the link's events to the driver's callback.
 */
class TransportCallback {

	private final BondTerminal terminal;
	private byte[] pending = new byte[0];

	TransportCallback(final BondTerminal terminal) {
		this.terminal = terminal;
	}

	void onConnecting(final String deviceName) {
		terminal.callback.onConnecting(deviceName);
	}

	void onConnected(final String deviceName) {
		// Drops leftovers from an earlier link so that they are not joined to the new stream.
		pending = new byte[0];
		terminal.callback.onConnected(deviceName);
	}

	void onConnectionFailed() {
		terminal.callback.onConnectionFailed();
	}

	void onConnectionLost() {
		terminal.callback.onConnectionLost();
	}

	/**
	 * Hands on the frames that are complete and keeps the rest for the next read.
	 */
	void onBytes(final byte[] buffer, final int count) {
		// Copies only count bytes, because the reader reuses its buffer.
		pending = ByteCodec.concat(pending, Arrays.copyOf(buffer, count));
		int complete = 0;
		// A frame is LEN plus four bytes, and the first check keeps the LEN byte in range. With
		// ten pending bytes 01 00 03 x x x L 01 00 05, the first frame ends at 7; the next would
		// need 7 + 5 + 4 = 16 bytes, so 7 bytes go on and 3 are kept.
		while (complete + 2 < pending.length
				&& complete + (pending[complete + 2] & 0xFF) + 4 <= pending.length) {
			complete += (pending[complete + 2] & 0xFF) + 4;
		}
		if (complete > 0) {
			final byte[] frames = Arrays.copyOf(pending, complete);
			pending = Arrays.copyOfRange(pending, complete, pending.length);
			terminal.parseTlvs(frames);
		}
	}
}
