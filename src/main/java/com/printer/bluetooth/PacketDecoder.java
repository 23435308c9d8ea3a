/*
 * decode copies bytes into a growing buffer, replacing each escape pair with its original byte,
 * and stops right after the first ETX, keeping that ETX in the payload.
 */
package com.printer.bluetooth;

import java.io.ByteArrayOutputStream;

/*
 * Turns a data reply read from the printer into the payload handed to the
 * app's Handler: the 7D escapes of the frame (7D, b ^ 0x20, the same ones
 * BluetoothPrinter.flushCommands writes) are undone, and the reply ends with
 * its ETX; the rest of the receive array is not part of it.
 */
class PacketDecoder {

	private static final byte ESCAPE = 0x7D;
	private static final byte ETX = 0x03;

	public byte[] decode(byte[] data) {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			// A 7D as the very last byte has no partner and is kept as it is; an escaped pair that
			// decodes to 03 also ends the reply.
			if (b == ESCAPE && i + 1 < data.length)
				b = (byte) (data[++i] ^ 0x20);
			payload.write(b);
			if (b == ETX)
				break;
		}
		return payload.toByteArray();
	}
}
