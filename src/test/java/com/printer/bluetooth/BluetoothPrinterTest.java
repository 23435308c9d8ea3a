/*
 * Drives BluetoothPrinter against a PrinterStandIn wired to the two pipes of a Robolectric shadow
 * Bluetooth socket. Bytes the driver writes reach that object, and its replies come back as
 * messages to the callback Handler, whose codes are collected in replies. Each test pairs a bonded
 * device at ADDRESS and connects in legacy or plain mode. It then queues text and images, flushes,
 * and polls until the expected frames or replies arrive. tearDown disconnects and closes the
 * PrinterStandIn after every test.
 */
package com.printer.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import stub.device.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Expected bytes of printText("US-ASCII", "Tip {1}", 0x11, true): the size 0x11 after 0x1D
	 * 0x21, the true flag as 0x1B 0x45 1, then the text's ASCII bytes with the braces left as they
	 * are.
	 */
	private static final byte[] TEXT = { 0x1D, 0x21, 0x11, 0x1B, 0x45, 1, 'T', 'i', 'p', ' ', '{', '1', '}' };
	/* 16 x 2 bitmap, left half of the first row black: area, raster header, rows top-down */
	private static final byte[] RASTER = { 0x1B, 0x58, 0x34, 4, 2, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Sent before RASTER when a bitmap goes through printBitmapChecked; the image-file print in
	 * the second frame sends RASTER alone.
	 */
	private static final byte[] AREA = { 0x1B, 0x57, 0, 0, 0, 0, 0x64, 0x03, 2, 0 };

	private final BluetoothPrinter printer = new BluetoothPrinter();
	/**
	 * Filled by the Handler and read by await's condition; a copy-on-write list lets contains run
	 * while messages are being added.
	 */
	private final List<Integer> replies = new CopyOnWriteArrayList<>();
	private PrinterStandIn standIn;

	private PrinterStandIn pairedPrinter(boolean legacyMode) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		ShadowBluetoothSocket pipes = shadowOf(socket);
		standIn = new PrinterStandIn(pipes.getOutputStreamSink(), pipes.getInputStreamFeeder(), legacyMode);
		// A main-looper Handler: its messages are delivered only when the main looper is idled,
		// which await does on each pass.
		printer.setCallbackHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(msg.what);
			}
		});
		return standIn;
	}

	/**
	 * The i == 0 test makes the loop sleep and idle at least once even when the condition already
	 * holds. It gives up after 100 passes, about 10 seconds, and the final assert then fails.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		/* the driver polls every 100 ms and waits 500 ms inside a C0 reply: always give it a turn */
		for (int i = 0; i == 0 || i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	@After
	public void tearDown() throws Exception {
		printer.disconnect();
		// standIn stays null in a test that never pairs, such as the refusal test.
		if (standIn != null)
			standIn.close();
	}

	@Test
	public void legacyHandshakeFramesTextAndBitmapWithChecksumAndStatusReachesHandler() throws Exception {
		PrinterStandIn printerDevice = pairedPrinter(true);
		assertEquals(1, printer.connect(ADDRESS, true));
		// A legacy connect costs the printer two handshakes; a plain one costs none.
		assertEquals(2, printerDevice.handshakes());

		Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int x = 0; x < 8; x++)
			bitmap.setPixel(x, 0, Color.BLACK);
		File folder = Files.createTempDirectory("receipt").toFile();
		File image = new File(folder, "receipt.png");
		assertTrue(image.createNewFile());
		printer.printText("US-ASCII", "Tip {1}", 0x11, true);
		assertEquals(1, printer.printBitmapChecked(0, bitmap, image.getPath()));
		assertEquals(1, printer.flushCommands(true));
		await(() -> printerDevice.frames().size() == 1);
		// One flush makes one frame: the text, then AREA, then RASTER, back to back.
		byte[] expected = new byte[TEXT.length + AREA.length + RASTER.length];
		System.arraycopy(TEXT, 0, expected, 0, TEXT.length);
		System.arraycopy(AREA, 0, expected, TEXT.length, AREA.length);
		System.arraycopy(RASTER, 0, expected, TEXT.length + AREA.length, RASTER.length);
		assertArrayEquals(expected, printerDevice.frames().get(0));

		// Writes the bitmap into folder as logo.bmp, built from the name and extension, which the
		// next line prints.
		assertEquals(1, printer.printBitmapWithNames(0, bitmap, folder.getPath(), "logo", "bmp"));
		assertEquals(1, printer.printImageFile(new File(folder, "logo.bmp").getPath()));
		assertEquals(1, printer.flushCommands(true));
		await(() -> printerDevice.frames().size() == 2);
		assertArrayEquals(RASTER, printerDevice.frames().get(1));

		printer.requestStatus();
		await(() -> replies.contains(0x4D));
	}

	@Test
	public void plainConnectSendsRawBytesAndReportsMissingImage() throws Exception {
		PrinterStandIn printerDevice = pairedPrinter(false);
		assertEquals(1, printer.connect(ADDRESS, false));
		assertEquals(0, printerDevice.handshakes());
		printer.printText("US-ASCII", "Tip {1}", 0x11, true);
		assertEquals(1, printer.flushCommands(true));
		// Without the legacy mode the printer object collects raw bytes, exactly TEXT with nothing
		// around it.
		await(() -> printerDevice.plainBytes().length == TEXT.length);
		assertArrayEquals(TEXT, printerDevice.plainBytes());
		// -4 is the result for an image path that does not exist.
		assertEquals(-4, printer.printImageFile("/no/such/receipt.bmp"));
	}

	@Test
	public void connectRefusesWhenAdapterIsOffOrPrinterNotBonded() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		// With the adapter off, connect gives -8; once it is on, a device that isn't bonded gives
		// -5.
		assertEquals(-8, printer.connect(ADDRESS, true));
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter.getRemoteDevice(ADDRESS)).setBondState(BluetoothDevice.BOND_NONE);
		assertEquals(-5, printer.connect(ADDRESS, true));
	}
}
