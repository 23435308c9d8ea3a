/*
 * encode builds the whole file in one array sized up front and writes only the non-zero header
 * fields, leaving every other byte at the zero Java gives new arrays; convert writes that same
 * array to a file.
 */
package com.printer.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * Turns a picture into the 1-bit BMP that BluetoothPrinter reads back in
 * printRasterBuffer, printRasterToSlot, printImageFile and printFileToSlot:
 * a 62-byte header (file size at 2..5, width at 18..21, height at 22..25,
 * palette black then white ending at 61), then the rows bottom-up, each
 * padded to whole 32-bit words. A light pixel is a 1 (white), a dark one a 0.
 * The print type is handed on by the driver as it is given; nothing tells
 * what it selects, so the encoder takes it and leaves it unused.
 */
class BitmapEncoder {

	private static final int OK = 1;
	private static final int ERR_IO = -1;
	private static final int HEADER_SIZE = 62;

	/* path names the image file the bitmap came from; the driver checks it is there */
	public byte[] encode(int printType, Bitmap bm, String path) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		// Rows round up to whole 4-byte words: a width of 100 gives 100/32 = 3 plus 1 for the
		// remainder, so 16 bytes per row.
		int bytesPerLine = (w / 32 + (w % 32 == 0 ? 0 : 1)) * 4;
		int size = HEADER_SIZE + bytesPerLine * h;
		byte[] bmp = new byte[size];
		bmp[0] = 'B';
		bmp[1] = 'M';
		putInt(bmp, 2, size);
		putInt(bmp, 10, HEADER_SIZE);
		putInt(bmp, 14, 40);
		putInt(bmp, 18, w);
		putInt(bmp, 22, h);
		// Byte 26 sets one plane and byte 28 one bit per pixel; the image data size at 34 and a
		// palette of 2 colours at 46 follow.
		bmp[26] = 1;
		bmp[28] = 1;
		putInt(bmp, 34, bytesPerLine * h);
		putInt(bmp, 46, 2);
		// Palette entry 0 stays black because the array starts zeroed; entry 1 is white at 58 to
		// 60.
		bmp[58] = bmp[59] = bmp[60] = (byte) 0xFF;
		for (int y = 0; y < h; y++) {
			int row = HEADER_SIZE + (h - 1 - y) * bytesPerLine;
			for (int x = 0; x < w; x++) {
				int c = bm.getPixel(x, y);
				// Brightness is weighted and scaled by 1000: pure red gives 255 * 299 = 76245,
				// below 128000, so it prints dark.
				int light = Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114;
				if (light >= 128 * 1000)
					bmp[row + x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		return bmp;
	}

	/* writes the 1-bit BMP of the bitmap to folder/name.extension, for printImageFile */
	public int convert(int printType, Bitmap bm, String folder, String name, String extension) {
		byte[] bmp = encode(printType, bm, null);
		try (FileOutputStream out = new FileOutputStream(new File(folder, name + "." + extension))) {
			out.write(bmp);
			return OK;
		} catch (IOException e) {
			return ERR_IO;
		}
	}

	private static void putInt(byte[] dest, int offset, int value) {
		for (int i = 0; i < 4; i++)
			dest[offset + i] = (byte) (value >>> (8 * i));
	}
}
