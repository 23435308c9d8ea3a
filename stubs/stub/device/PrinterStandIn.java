/*
 * Stand-in for the Bluetooth receipt printer device that
 * com.printer.bluetooth.BluetoothPrinter drives. It works on a pair of streams
 * (what the driver writes, what the driver reads). In legacy mode it reads the
 * C0 ... C1 frames, undoes the 7D escapes, answers the handshake query
 * (C0 'Q' C1) with C0 'S', keeps the payload of each data frame
 * (00 C0 'D' '1' NNNN payload cs0 cs1 C1) whose length and checksum match,
 * and answers the status request (payload 04) with ESC 'M' '1'. In plain mode
 * it keeps every byte and answers each 04 with ESC 'M' '1'.
 */
package stub.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PrinterStandIn implements Runnable {

	private static final int HEADER = 0xC0;
	private static final int TAIL = 0xC1;
	private static final int ESCAPE = 0x7D;
	private static final int STATUS_REQUEST = 0x04;
	private static final byte[] HANDSHAKE_REPLY = { (byte) 0xC0, 0x53 };
	private static final byte[] STATUS_REPLY = { 0x1B, 0x4D, 0x31 };

	private final InputStream fromDriver;
	private final OutputStream toDriver;
	private final boolean legacyMode;
	private final Thread thread = new Thread(this, "printer-stand-in");
	private final List<byte[]> frames = new ArrayList<>();
	private final ByteArrayOutputStream plainBytes = new ByteArrayOutputStream();
	private int handshakes;

	public PrinterStandIn(InputStream fromDriver, OutputStream toDriver, boolean legacyMode) {
		this.fromDriver = fromDriver;
		this.toDriver = toDriver;
		this.legacyMode = legacyMode;
		thread.setDaemon(true);
		thread.start();
	}

	/* payloads of the good data frames (legacy mode) */
	public synchronized List<byte[]> frames() {
		return new ArrayList<>(frames);
	}

	/* every byte received (plain mode) */
	public synchronized byte[] plainBytes() {
		return plainBytes.toByteArray();
	}

	public synchronized int handshakes() {
		return handshakes;
	}

	public void close() throws IOException {
		thread.interrupt();
		toDriver.close();
	}

	@Override
	public void run() {
		try {
			ByteArrayOutputStream frame = null;
			int b;
			while ((b = fromDriver.read()) != -1) {
				if (!legacyMode) {
					synchronized (this) {
						plainBytes.write(b);
					}
					if (b == STATUS_REQUEST)
						reply(STATUS_REPLY);
				} else if (b == HEADER) {
					frame = new ByteArrayOutputStream();
				} else if (b == TAIL && frame != null) {
					handleFrame(frame.toByteArray());
					frame = null;
				} else if (frame != null) {
					frame.write(b == ESCAPE ? fromDriver.read() ^ 0x20 : b);
				}
			}
		} catch (IOException e) {
			// the driver side has gone
		}
	}

	private void handleFrame(byte[] frame) throws IOException {
		if (frame.length == 1 && frame[0] == 'Q') {
			synchronized (this) {
				handshakes++;
			}
			reply(HANDSHAKE_REPLY);
			return;
		}
		if (frame.length < 8 || frame[0] != 'D' || frame[1] != '1')
			return;
		int length = Integer.parseInt(new String(frame, 2, 4, "US-ASCII"));
		if (frame.length != 6 + length + 2)
			return;
		byte[] cs = new byte[2];
		byte[] payload = new byte[length];
		for (int i = 0; i < length; i++) {
			payload[i] = frame[6 + i];
			cs[i & 1] ^= payload[i];
		}
		if (cs[0] != frame[6 + length] || cs[1] != frame[7 + length])
			return;
		if (length == 1 && payload[0] == STATUS_REQUEST) {
			reply(STATUS_REPLY);
			return;
		}
		synchronized (this) {
			frames.add(payload);
		}
	}

	private void reply(byte[] bytes) throws IOException {
		toDriver.write(bytes);
		toDriver.flush();
	}
}
