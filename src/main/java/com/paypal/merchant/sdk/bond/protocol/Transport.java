/*
 * Opens an RFCOMM link to one Bluetooth device on a background thread, passes everything read to
 * the TransportCallback, and lets any thread write. connect starts the thread, which reports the
 * link as connected or failed, reads until the stream ends or the socket closes, and then reports
 * the link lost. disconnect closes the socket to end that loop. socket and output are shared
 * between threads under the object's lock, and state is volatile so other threads see its changes.
 */
package com.paypal.merchant.sdk.bond.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth link to the terminal: an RFCOMM serial-port socket, opened and read on a thread of
 * its own, whose bytes and link events go to the callback.
 */
class Transport {

	private static final String LOG_TAG = "BOND LIB";
	/**
	 * The standard Serial Port Profile service UUID.
	 */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final int STATE_NONE = 0;
	static final int STATE_CONNECTING = 1;
	static final int STATE_CONNECTED = 2;

	private final TransportCallback callback;
	private volatile int state = STATE_NONE;
	private BluetoothSocket socket;
	private OutputStream output;
	private Thread reader;

	Transport(final TransportCallback callback) {
		this.callback = callback;
	}

	int getState() {
		return state;
	}

	void connect(final BluetoothDevice device) {
		// state becomes CONNECTING before the thread starts, so getState shows it at once.
		state = STATE_CONNECTING;
		callback.onConnecting(device.getName());
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				read(device);
			}
		}, "TerminalLink");
		reader.start();
	}

	private void read(final BluetoothDevice device) {
		final BluetoothSocket link;
		final InputStream input;
		try {
			link = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			// Blocks until the link is up or fails, which is why this runs off the caller's
			// thread.
			link.connect();
			input = link.getInputStream();
			// Set under the lock so that write and disconnect on other threads see the socket and
			// the stream together.
			synchronized (this) {
				socket = link;
				output = link.getOutputStream();
			}
		} catch (final IOException e) {
			Log.e(LOG_TAG, "Connection failed: " + e.getMessage());
			state = STATE_NONE;
			callback.onConnectionFailed();
			return;
		}
		state = STATE_CONNECTED;
		callback.onConnected(device.getName());
		final byte[] buffer = new byte[1024];
		try {
			int count;
			// read returns -1 at end of stream and throws once disconnect closes the socket, so
			// either way the loop ends.
			while ((count = input.read(buffer)) >= 0) {
				// The same buffer is reused for every read, so the callback must take its bytes
				// before it returns.
				callback.onBytes(buffer, count);
			}
		} catch (final IOException e) {
			Log.i(LOG_TAG, "Link closed: " + e.getMessage());
		}
		synchronized (this) {
			// Clears the fields only if they still belong to this link: after disconnect they are
			// already null, and a socket from a newer connect is left alone.
			if (socket == link) {
				socket = null;
				output = null;
			}
		}
		state = STATE_NONE;
		callback.onConnectionLost();
	}

	synchronized void write(final byte[] buf, final int len) throws IOException {
		// Writes fail with IOException before the link is set up and after it is closed.
		if (output == null) {
			throw new IOException("Not connected");
		}
		output.write(buf, 0, len);
		output.flush();
	}

	/**
	 * Closes the link; the read thread then reports it lost.
	 */
	void disconnect() {
		final BluetoothSocket link;
		synchronized (this) {
			link = socket;
			socket = null;
			output = null;
		}
		if (link != null) {
			try {
				// Closing makes the reader's blocked read throw, which ends its loop and leads to
				// onConnectionLost.
				link.close();
			} catch (final IOException e) {
				Log.e(LOG_TAG, "Close failed: " + e.getMessage());
			}
			reader.interrupt();
		}
	}
}
