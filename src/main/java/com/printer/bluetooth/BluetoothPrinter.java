/*
 * Drives a Bluetooth serial printer. Callers queue command bytes, text and 1-bit raster images
 * into commandBuffer, then flushCommands sends them either raw or, in legacy mode, wrapped in a
 * framed, byte-stuffed, checksummed packet capped at 9999 payload bytes. connect opens an RFCOMM
 * socket and starts two threads that share a RingBuffer: InputThread copies socket bytes into it
 * and ParserThread scans it for replies. Parsed replies are posted as Message codes to
 * messageHandler, which forwards them to the caller's callbackHandler. connect must come first,
 * since every print or send entry point returns ERR_NOT_CONNECTED until the connected flag is set.
 */
package com.printer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Each instance owns its own socket, threads and three BUFFER_SIZE byte arrays, while lastResponse
 * is static and so shared by every instance. Methods report OK (1) or one of the negative ERR_
 * codes rather than throwing, except the file-based image methods, which can throw IOException.
 */
public class BluetoothPrinter {

	/**
	 * Frame delimiters for the legacy protocol. flushCommands escapes any payload or checksum byte
	 * equal to either of them, and parseInput treats a received HEADER_BYTE as the start of a
	 * reply.
	 */
	private static final byte HEADER_BYTE = (byte) 0xC0; // 192
	private static final byte TAIL_BYTE = (byte) 0xC1; // 193
	/*
	 * Cmds
	 */

	private static final byte CMD_DATA = 0x44; // 68
	/**
	 * The CMD_ constants serve twice: as bytes on the wire, and as Message.what codes passed from
	 * parseInput to messageHandler and on to callbackHandler.
	 */
	private static final byte CMD_QUERY = 0x51; // 81
	private static final byte CMD_STATE = 0x53; // 83

	private static final byte CMD_ETX = 0x03;
	private static final byte CMD_EOT = 0x04;
	private static final byte CMD_NAK = 0x15;
	private static final byte CMD_STATUS = 0x4D; // 77
	private static final byte CMD_ACK = 0x06;
	private static final byte CMD_ENQ = 0x05;

	/**
	 * OK is the only positive result. Every failure is a distinct negative number small enough to
	 * fit in a byte, which printBitmapChecked relies on when it compares data[0] with these codes.
	 */
	private static final int OK = 1;
	private static final int ERR_IO = -1;
	private static final int ERR_UNKNOWN = -2;
	private static final int ERR_TOO_LARGE = -3;
	private static final int ERR_NO_FILE = -4;
	private static final int ERR_NOT_PAIRED = -5;
	private static final int ERR_ALREADY_OPEN = -6;
	private static final int ERR_NOT_CONNECTED = -7;
	private static final int ERR_BT_DISABLED = -8;
	private static final int ERR_MISMATCH = -9;
	private static final int ERR_CLOSE = -10;

	/**
	 * Within this class these codes arise only by pass-through: printBitmapChecked returns one
	 * when the encoder's one-byte result equals it.
	 */
	private static final int ERR_STATUS_11 = -11;
	private static final int ERR_STATUS_12 = -12;
	private static final int ERR_STATUS_13 = -13;
	private static final int ERR_STATUS_14 = -14;
	private static final int ERR_STATUS_15 = -15;
	private static final int ERR_STATUS_16 = -16;
	private static final int ERR_STATUS_17 = -17;

	/**
	 * Static, so it is written by whichever instance's parser thread saw the latest reply. It is
	 * read later on the messageHandler thread when a CMD_DATA message is handled, and each new
	 * packet replaces it rather than appending.
	 */
	private  static byte[] lastResponse; 
	private OutputStream output;
	private InputStream input;
	/**
	 * Sizes commandBuffer, sendBuffer and the RingBuffer storage, so each instance allocates three
	 * arrays of one million bytes. It is also the non-legacy limit in appendBytes and the wrap
	 * modulus in RingBuffer.
	 */
	private static int BUFFER_SIZE = 1000000;
	/**
	 * Queue of command bytes built by appendBytes, printText and the image methods, with
	 * commandLength marking its used prefix. Nothing reaches the printer until flushCommands
	 * copies it into sendBuffer.
	 */
	private byte[] commandBuffer = new byte[BUFFER_SIZE];
	private byte[] sendBuffer = new byte[BUFFER_SIZE];
	private int commandLength = 0;
	/**
	 * Chosen on each connect call. When true, flushCommands frames outgoing data, sizes are capped
	 * at 9999, and connect requires a CMD_STATE reply before returning OK.
	 */
	private boolean legacyMode;
	private RingBuffer receiveBuffer = new RingBuffer();
	/**
	 * Flags shared with the two worker threads. readerRunning and parserRunning keep their loops
	 * going, connected gates every read, parse and send, and handshakeOk is set only by parseInput
	 * on a CMD_STATE reply.
	 */
	private boolean connected;
	private boolean readerRunning;
	private boolean parserRunning;
	private boolean handshakeOk;

	private BluetoothSocket socket;
	private BluetoothDevice device;
	private BluetoothAdapter adapter = null;
	/**
	 * Well-known Serial Port Profile service UUID, used to open an RFCOMM socket to the printer.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	ArrayAdapter<String> deviceList;
	/**
	 * Public and set by setCallbackHandler; while it is null, messageHandler drops every relayed
	 * reply.
	 */
	public Handler callbackHandler;
	private PacketDecoder decoder = new PacketDecoder();
	private BitmapEncoder imageEncoder = new BitmapEncoder();
	InputThread readerThread;
	ParserThread parserThread;

	/**
	 * Byte queue over a fixed array, with InputThread as the only writer and ParserThread as the
	 * only reader, and no locking between them. readPos and writePos wrap modulo BUFFER_SIZE, and
	 * one slot is always left empty so that equal positions mean empty, giving a capacity of
	 * BUFFER_SIZE - 1.
	 */
	class RingBuffer {

		private byte[] data;
		private int writePos = 0;
		private int readPos = 0;

		public RingBuffer() {
			data = new byte[BUFFER_SIZE];
		}

		/**
		 * Moves one byte into dest[0] only. When the queue is empty it returns false and leaves
		 * dest untouched, so callers that ignore the result keep their previous byte.
		 */
		public boolean readInto(byte[] dest) {
			if (available() == 0)
				return false;
			dest[0] = data[readPos++];
			readPos %= BUFFER_SIZE;
			return true;
		}

		public int available() {
			// Adding BUFFER_SIZE before the modulus keeps the count non-negative after writePos
			// has wrapped. For example, writePos 3 and readPos 999998 give (3 - 999998 + 1000000)
			// % 1000000 = 5.
			return (writePos - readPos + BUFFER_SIZE) % BUFFER_SIZE;
		}

		public boolean writeByte(byte b) {
			// The queue is full once BUFFER_SIZE - 1 bytes are stored; the new byte is then
			// dropped and false returned.
			if(available() == BUFFER_SIZE - 1)
				return false;
			data[writePos++] = b;
			writePos %= BUFFER_SIZE;		
			return true;
		}

		/**
		 * Drops any unread bytes. flushCommands calls this before each send, so replies parsed
		 * afterwards belong to the new transmission.
		 */
		public void reset() {
			readPos = writePos = 0;
			clearArray(data, BUFFER_SIZE);
		}

		/**
		 * All or nothing: if fewer than n bytes are stored, nothing is skipped and false is
		 * returned.
		 */
		public boolean skip(int n) {
			if (available() < n)
				return false;
			readPos += n;
			readPos %= BUFFER_SIZE;
			return true;
		}
	}

	/**
	 * Writes straight to the socket's output stream with no framing; flushCommands, requestStatus,
	 * connect and sendWakeup all send through here.
	 */
	private int sendBytes(byte[] data, int length) {
		if (!connected)
			return ERR_NOT_CONNECTED;

		try {
			if (legacyMode) {
				// Legacy mode refuses anything over 9999 bytes before writing.
				if(length > 9999)
				return ERR_TOO_LARGE;
				output = socket.getOutputStream();
				output.write(data, 0, length);
				output.flush();
				return OK;
			}

			// Larger sends are split into 100000-byte writes plus a remainder. For example, length
			// 250000 gives two full chunks and 50000 bytes left over, written from offset 200000,
			// and a single flush follows the last write.
			int fullChunks = (length / 100000);
			int fullChunksDataSize = 100000 * fullChunks;
			int bytesLeft = length % 100000;
			output = socket.getOutputStream();
			if (length > 9999) {

				for (int i = 0; i < fullChunks; i++) {
					output.write(data, i * 100000, 100000);
				}
				output.write(data, fullChunksDataSize, bytesLeft);
				output.flush();
				return OK;
			} else {
				output.write(data, 0, length);
				output.flush();
				return OK;
			}
		}
		catch (IOException e) {
			// Any write failure is reported only as ERR_IO, and chunks already written are not
			// taken back.
			return ERR_IO;
		}
	}

	/**
	 * Copies the first length bytes of data after the queued bytes. The limit applies to the total
	 * queue size: 9999 in legacy mode, BUFFER_SIZE otherwise. A rejected append leaves the queue
	 * unchanged.
	 */
	public int appendBytes(byte[] data, int length) {
		if (!connected)
			return ERR_NOT_CONNECTED;
		if(length + commandLength > (legacyMode ? 9999 : BUFFER_SIZE))
			return ERR_TOO_LARGE;
		System.arraycopy(data, 0, commandBuffer, commandLength, length);
		commandLength += length;

		return OK;
	}

	/**
	 * Queues a six-byte style prefix followed by the text encoded in charset. style goes verbatim
	 * as the GS ! argument, and bold goes as 1 or 0 after ESC E.
	 */
	public int printText(String charset, String data, int style, boolean bold) {

		if (!connected)
			return ERR_NOT_CONNECTED;
		byte[] stringBytes = null;
		try {
			stringBytes = data.getBytes(charset);

			/* character size (GS !) and emphasis (ESC E) */
			commandBuffer[commandLength++] = 0x1D;
			commandBuffer[commandLength++] = 0x21;
			commandBuffer[commandLength++] = (byte) style;
			commandBuffer[commandLength++] = 0x1B;
			commandBuffer[commandLength++] = 0x45;

			if (bold)
				commandBuffer[commandLength++] = 1;
			else
				commandBuffer[commandLength++] = 0;

			int textLength = stringBytes.length;
			// The six prefix bytes are already in commandBuffer at this point, so on overflow
			// commandLength is wound back by 6 to drop them before returning.
			if (textLength + commandLength > BUFFER_SIZE) {
				commandLength -= 6;
				return ERR_TOO_LARGE;
			}

			System.arraycopy(stringBytes, 0, commandBuffer, commandLength,
					textLength);
			commandLength += textLength;
		} catch (UnsupportedEncodingException e) {
			// unsupported charset: nothing is queued
		}

		return OK;
	}

	/**
	 * Sends everything queued since the last clear in one call. With clear false the queue stays,
	 * so the same commands can be sent again. In legacy mode the payload is wrapped as built
	 * below; otherwise it is copied into sendBuffer unchanged.
	 */
	public int flushCommands(boolean clear) {

		int n = 0;
		clearArray(sendBuffer, sendBuffer.length);
		if (!connected)
			return ERR_NOT_CONNECTED;
		if (legacyMode) {
			if(commandLength > 9999)
				return ERR_TOO_LARGE;
			// Keeps two running XOR sums: bytes at even indices fold into cs[0] and bytes at odd
			// indices into cs[1]. For example, payload 0x10 0x20 0x30 gives cs[0] = 0x10 ^ 0x30 =
			// 0x20 and cs[1] = 0x20.
			int checksumLength = 2;
			int k;
			byte[] cs = new byte[2];
			for (int i = 0; i < commandLength; i++) {
				if ((i & 1) == 1)
					cs[1] ^= commandBuffer[i];
				else
					cs[0] ^= commandBuffer[i];
			}
			// Frame layout: a zero byte, HEADER_BYTE, CMD_DATA, 0x31, the payload length as four
			// ASCII decimal digits (5 becomes "0005"), the escaped payload, the escaped checksum
			// and TAIL_BYTE. The 9999 limit above keeps the length within four digits.
			sendBuffer[n++] = 0;
			sendBuffer[n++] = HEADER_BYTE;
			sendBuffer[n++] = CMD_DATA;
			sendBuffer[n++] = 0x31;
			byte[] header = String.format("%04d", commandLength).getBytes();
			sendBuffer[n++] = header[0];
			sendBuffer[n++] = header[1];
			sendBuffer[n++] = header[2];
			sendBuffer[n++] = header[3];

			// Byte stuffing: any byte equal to HEADER_BYTE, TAIL_BYTE or 0x7d becomes 0x7d
			// followed by that byte XOR 0x20, so delimiters never appear inside the frame. Output
			// goes to sendBuffer[n + k], where n grows by one for each inserted escape, shifting
			// every later byte right.
			for (k = 0; k < commandLength; k++) {

				if (commandBuffer[k] == HEADER_BYTE
						|| commandBuffer[k] == TAIL_BYTE
						|| commandBuffer[k] == 0x7d) {
					sendBuffer[n + k] = 0x7d;
					n++;
					sendBuffer[n + k] = (byte) (commandBuffer[k] ^ 0x20);
					continue;
				}

				sendBuffer[n + k] = commandBuffer[k];
			}
			// n now equals the header length plus the payload length plus the number of escapes,
			// which is the index of the next free byte.
			n = n + k;
			// The checksum bytes get the same stuffing as the payload.
			for (k = 0; k < checksumLength; k++) {
				if (cs[k] == HEADER_BYTE || cs[k] == TAIL_BYTE
						|| cs[k] == 0x7d) {
					sendBuffer[n + k] = 0x7d;
					n++;
					sendBuffer[n + k] = (byte) (cs[k] ^ 0x20);
					continue;
				}
				sendBuffer[n + k] = cs[k];

			}
			n = n + k;
			sendBuffer[n++] = TAIL_BYTE;
			// Cleared just before sending, so leftover replies from earlier exchanges are not
			// matched against this one.
			receiveBuffer.reset();
		}
		else {

			for (int i = 0; i < commandLength; i++) {
				sendBuffer[i] = commandBuffer[i];
			}
			n = n + commandLength;
			receiveBuffer.reset();
		}
		// The send result is returned as is. When clear is true the queue is emptied even if the
		// send failed.
		int result = sendBytes(sendBuffer, n);
		if (clear) {
			clearArray(commandBuffer, n);
			commandLength = 0;
		}
		return result;
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * constructs this object. It turns parser messages into new messages for callbackHandler that
	 * carry only the what code, except CMD_DATA, which also carries decoder's result for the
	 * current lastResponse.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			if (callbackHandler == null)
				return;

			if (msg.what == CMD_DATA) {
				// lastResponse is read here rather than taken from msg, so if the parser has
				// already stored a newer packet, that packet is decoded instead.
				byte[] payload = decoder.decode(lastResponse);
				Message msgsend = Message.obtain(callbackHandler, CMD_DATA, payload);
				callbackHandler.sendMessage(msgsend);

			} else if (msg.what == CMD_STATUS) {
				Message msgsend = Message.obtain(callbackHandler, CMD_STATUS);
				callbackHandler.sendMessage(msgsend);
			} else if (msg.what == CMD_ETX) {
				Message msgsend = Message.obtain(callbackHandler, CMD_ETX);
				callbackHandler.sendMessage(msgsend);
			} else if (msg.what == CMD_EOT) {
				Message msgsend = Message.obtain(callbackHandler, CMD_EOT);
				callbackHandler.sendMessage(msgsend);
			} else if (msg.what == CMD_NAK) {
				Message msgsend = Message.obtain(callbackHandler, CMD_NAK);
				callbackHandler.sendMessage(msgsend);
			} else if (msg.what == CMD_STATE) {
				Message msgsend = Message.obtain(callbackHandler, CMD_STATE);
				callbackHandler.sendMessage(msgsend);
			} else if (msg.what == CMD_ACK) {
				Message msgsend = Message.obtain(callbackHandler, CMD_ACK);
				callbackHandler.sendMessage(msgsend);
			} 

		}
	};
	
	/**
	 * Pulls the reply body out of a raw frame: scanning starts at index 5, 0x1c bytes are dropped,
	 * and the first CMD_ETX ends the body. Only bodies of the listed lengths are copied into
	 * outData and their length returned. Any other length, including a frame with no ETX at all,
	 * gives ERR_UNKNOWN with outData left zeroed. outData must hold at least the body length.
	 */
	public int receiveResponse(byte[] recvBuffer, byte[] outData) {
		if (!connected)
			return ERR_NOT_CONNECTED;
		int dataLength = 0;
		int replyLength = 0;
		int nLen = recvBuffer.length;
		byte[] data = new byte[nLen];
		 clearArray(outData, outData.length);
		// For example, bytes 'A', 0x1c, 'B', ETX starting at index 5 yield the body "AB" of length
		// 2, which is not an accepted length.
		for (int i = 5; i < nLen; i++) {
			if (recvBuffer[i] == 0x1c) {
				continue;
			} else if (recvBuffer[i] == CMD_ETX) {
				replyLength = dataLength;
				break;
			} else {
				data[dataLength++] = recvBuffer[i];
			}
		}
		byte[] reply = new byte[replyLength];
		for (int i = 0; i < replyLength; i++) {
			
			reply[i] = data[i];
		}
		// Every accepted length is copied the same way; only the set of lengths matters.
		if(replyLength == 76)
		{
			
			for (int i = 0; i < replyLength; i++) {
				outData[i] = reply[i];
			}
			return replyLength;
		}else if(replyLength == 37)
		{
			
			for (int i = 0; i < replyLength; i++) {
				outData[i] = reply[i];
			}
			return replyLength;
		}
		else if(replyLength == 104)
		{
			
			for (int i = 0; i < replyLength; i++) {
				outData[i] = reply[i];
			}
			return replyLength;
		}
		else if(replyLength == 113)
		{
			
			for (int i = 0; i < replyLength; i++) {
				outData[i] = reply[i];
			}
			return replyLength;
		}
		else if(replyLength == 180)
		{
			
			for (int i = 0; i < replyLength; i++) {
				outData[i] = reply[i];
			}
			return replyLength;
		}
		else if(replyLength == 141)
		{
			
			for (int i = 0; i < replyLength; i++) {
				outData[i] = reply[i];
			}
			return replyLength;
		}
		else if(replyLength == 217)
		{
			
			for (int i = 0; i < replyLength; i++) {
				outData[i] = reply[i];
			}
			return replyLength;
		}

		return ERR_UNKNOWN;
	}

	public void setCallbackHandler(Handler handler) {
		this.callbackHandler = handler;
	}

	/**
	 * Runs readInput repeatedly while readerRunning holds. requestStop only clears the flag, so
	 * the thread ends when readInput next returns, and on exit it closes whatever socket the field
	 * holds at that moment.
	 */
	class InputThread extends Thread {
		public void requestStop() {
			readerRunning = false;
		}

		@Override
		public void run() {
			try {
				do {
					readInput();
					Thread.sleep(100);
				}
				while (readerRunning);
			}

			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			finally {
				try {
					readerRunning = false;
					if (socket != null)
						socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * input.read() blocks until a byte arrives, so this loop normally stays inside while the link
	 * is open. It returns only at end of stream, when the ring buffer is full, or on an
	 * IOException, which is swallowed. Full here means one free slot, matching RingBuffer's own
	 * full test.
	 */
	private void readInput() {
		if (connected) {

			try {

				input = socket.getInputStream();
				int b = 0;
				while ((b = input.read()) != -1) {
					if ((BUFFER_SIZE - receiveBuffer.available()) <= 1)
						return;
					receiveBuffer.writeByte((byte) (b));
				}

			} catch (IOException e1) {

			}
		}
	}

	/**
	 * Polls the ring buffer every 100 ms through parseInput until parserRunning is cleared. Like
	 * InputThread, it closes the current socket when its loop ends.
	 */
	class ParserThread extends Thread {
		Handler replyHandler;
		 
		ParserThread(Handler handler) {
			this.replyHandler = handler;
		}

		public void requestStop() {
			parserRunning = false;
		}

		@Override
		public void run() {
			try {
				do {
					
					parseInput();
					Thread.sleep(100);
				}
				while (parserRunning);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			finally {
				try {
					parserRunning = false;
					if (socket != null)
						socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Consumes the ring buffer one byte at a time and recognises three reply forms by their first
	 * byte: STX packets, ESC status replies and HEADER_BYTE frames. Bytes that match none of these
	 * are discarded. Each recognised reply becomes a Message to messageHandler, except CMD_STATE,
	 * which instead sets handshakeOk for connect to check in legacy mode.
	 */
	private int parseInput() {

		byte[] b = new byte[1];
		if (connected) {

			try {
				while (receiveBuffer.readInto(b)) {

					if (b[0] == 2) { // STX

						// Waits 500 ms so the rest of the packet can arrive, then treats
						// everything buffered, except one byte, as the packet. If fewer than two
						// such bytes are buffered, the STX is discarded and parsing moves on.
						Thread.sleep(500);
						int packetLength = receiveBuffer.available() - 1;
						if (packetLength < 2)
							continue;
						lastResponse = new byte[packetLength]; 
						int position = 0;
						lastResponse[position++] = b[0];
						receiveBuffer.readInto(b);

						// Only a second byte of 'C' to 'G' starts a stored packet; otherwise the
						// packet holds just the STX and the remaining bytes are parsed afresh.
						// Every ETX inside the packet posts a CMD_DATA message with arg1 set to
						// its index, and copying continues to packetLength.
						if (b[0] == 'C' || b[0] == 'D' || b[0] == 'E' || b[0] == 'F' || b[0] == 'G'){
							lastResponse[position++] = b[0];
							for (int i = 2; i < packetLength; i++) {
								receiveBuffer.readInto(b);
								if (b[0] == CMD_ETX) {

									lastResponse[i] = b[0];
									Message msg = Message.obtain(messageHandler,
											CMD_DATA, i, 0);
									messageHandler.sendMessage(msg);
								
									continue;
								} else {

									lastResponse[i] = b[0];
								
								}
							}
						}
						
					} 
					else if (b[0] == 0x1b) { // ESC

						// A status reply is the three bytes ESC, CMD_STATUS, 0x31. Any other
						// second or third byte is consumed and ignored.
						receiveBuffer.readInto(b);
						if (b[0] == CMD_STATUS) {
							receiveBuffer.readInto(b);
							if (b[0] == 0x31) {
								Message msg = Message.obtain(messageHandler,
										CMD_STATUS);
								messageHandler.sendMessage(msg);
							}
						}
					}

					else if (b[0] == HEADER_BYTE) {

						int position = 0;
						// Same 500 ms wait as for STX; the byte after the header selects the reply
						// kind.
						Thread.sleep(500); 
						receiveBuffer.readInto(b); 
						if (b[0] == CMD_DATA) {
							// After CMD_DATA, five more bytes are dropped, and the body is read up
							// to and including the first ETX, which posts CMD_DATA. The array is
							// sized to what was buffered minus five, floored at zero, so a body
							// without ETX fills the array and posts nothing.
							receiveBuffer.skip(5); 

							int packetLength = receiveBuffer.available(); 
							lastResponse = new byte[Math.max(packetLength - 5, 0)]; 
							for (int i = 0; i < lastResponse.length; i++) {
								receiveBuffer.readInto(b);
								if (b[0] == CMD_ETX) {
									
									lastResponse[i] = b[0]; 
								
									Message msg = Message.obtain(messageHandler,
											CMD_DATA);
									messageHandler.sendMessage(msg);
									break;
								} else {
									lastResponse[i] = b[0]; 
								
								}
							
							}

						} else if (b[0] == CMD_NAK) { 
							// position is always 0 here, so these messages carry arg1 = arg2 = 0
							// and an obj of 0.
							Message msg = Message.obtain(messageHandler,
									CMD_NAK, position, position, 0);
							messageHandler.sendMessage(msg);

						} else if (b[0] == CMD_EOT) { 
							Message msg = Message.obtain(messageHandler,
									CMD_EOT, position, position, 0);
							messageHandler.sendMessage(msg);

						} else if (b[0] == CMD_ETX) { 
							Message msg = Message.obtain(messageHandler,
									CMD_ETX, position, position, 0);
							messageHandler.sendMessage(msg);

						} else if (b[0] == CMD_STATE) {
							// Only the handshake flag changes; no message is posted for CMD_STATE.
							handshakeOk = true;
						} else if (b[0] == CMD_ACK) {
							Message msg = Message.obtain(messageHandler,
									CMD_ACK, position, position, 0);
							messageHandler.sendMessage(msg);

						}
					}

				}
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			// Runs once after the buffer drains, and does nothing on an empty buffer.
			receiveBuffer.readInto(b);
			
		}

		// The same value is returned whether or not anything was parsed.
		return ERR_IO;
	}

	/**
	 * Asks the printer for status without touching commandBuffer. In legacy mode the 12 bytes form
	 * the frame flushCommands would build for the one-byte payload CMD_EOT: zero, header,
	 * CMD_DATA, 0x31, ASCII "0001", payload EOT, checksum cs[0] = EOT and cs[1] = 0, then tail.
	 * Otherwise a bare EOT byte is sent. The send result is discarded.
	 */
	public void requestStatus() {

		if (legacyMode) {

			byte status[] = new byte[12];
			status[1] = HEADER_BYTE;
			status[2] = CMD_DATA;
			status[3] = 0x31;
			status[4] = 0x30;
			status[5] = 0x30;
			status[6] = 0x30;
			status[7] = 0x31;
			status[8] = CMD_EOT;
			status[9] = CMD_EOT;
			status[11] = TAIL_BYTE;
			sendBytes(status, status.length);
		} else {
			byte outData[] = { CMD_EOT };
			sendBytes(outData, outData.length);
		}

	}

	/**
	 * Empties the queue without sending it.
	 */
	public void clearCommands() {
		commandLength = 0;
		clearArray(commandBuffer, BUFFER_SIZE);
	}

	public void clearArray(byte[] array, int bufferLen) {

		// zeroes the whole array regardless of bufferLen
		Arrays.fill(array, (byte) 0); 
	}

	/**
	 * Stops both workers by clearing their flags, then closes the socket. Because the finally
	 * block returns, its result replaces the try's. After a normal close the socket is null and it
	 * returns OK; after a failed first close it closes again and returns OK. ERR_UNKNOWN comes
	 * back only when there was no socket or both closes throw.
	 */
	public int disconnect() {

		if (socket == null) {
			connected = false;
			handshakeOk = false;
			readerRunning = false;
			parserRunning = false;
			return ERR_UNKNOWN;
		} else {
			try {
				connected = false;
				handshakeOk = false;
				readerThread.requestStop();
				parserThread.requestStop();
				socket.close();
				socket = null;
				return OK;
			} catch (IOException e) {
				return ERR_UNKNOWN;
			}
			finally {
				try {

					if (socket == null) {
						return OK;
					} else {
						socket.close();
						socket = null;
						return OK;
					}

				} catch (IOException e) {

				}

			}
		}

	}

	/**
	 * Order matters: flags are reset and legacyMode stored, then the adapter, its enabled state
	 * and the bond are checked before any socket is made. Each failure path clears all flags and
	 * returns its own code.
	 */
	public int connect(String printerAddress, boolean legacyMode) {

		handshakeOk = false;
		connected = false;
		readerRunning = false;
		parserRunning = false;
		this.legacyMode = legacyMode;

		// An existing socket is reused as is: the flags are set back to running and
		// ERR_ALREADY_OPEN is returned, but no new worker threads are started.
		if (socket != null) {
			connected = true;
			readerRunning = true;
			parserRunning = true;
			if (legacyMode)
				handshakeOk = true;
			else
				handshakeOk = false;
			return ERR_ALREADY_OPEN;
		}

		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			handshakeOk = false;
			connected = false;
			readerRunning = false;
			parserRunning = false;
			socket = null;
			return ERR_IO;
		}
		if (!adapter.isEnabled()) {
			handshakeOk = false;
			connected = false;
			readerRunning = false;
			parserRunning = false;
			socket = null;
			return ERR_BT_DISABLED;
		}

		device = adapter.getRemoteDevice(printerAddress);
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			handshakeOk = false;
			connected = false;
			readerRunning = false;
			parserRunning = false;
			socket = null;
			return ERR_NOT_PAIRED;
		}

		try {

			// socket.connect() blocks until the RFCOMM link is up or throws IOException. The flags
			// are set true before the threads start because both loops run only while their flags
			// hold, and readInput and parseInput do nothing until connected is true.
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			connected = true;
			readerRunning = true;
			parserRunning = true;

			readerThread = new InputThread();
			readerThread.start();
			parserThread = new ParserThread(messageHandler);
			parserThread.start();
			// The legacy query is sent twice, 500 ms apart, giving the parser about a second to
			// see a CMD_STATE reply and set handshakeOk before the check below.
			if (legacyMode) {
				byte data[] = { HEADER_BYTE, CMD_QUERY, TAIL_BYTE }; 

				for (int i = 0; i < 2; i++) {
					sendBytes(data, data.length);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (IOException e) {
			// A failed connect closes the half-open socket and returns ERR_UNKNOWN. Only if that
			// close also throws does execution fall through to the checks below, with connected
			// false.
			try {
				connected = false;
				handshakeOk = false;
				readerRunning = false;
				parserRunning = false;
				if (socket != null)
					socket.close();
				socket = null;
				return ERR_UNKNOWN;
			} catch (IOException closeException) {
				handshakeOk = false;
				connected = false;
				readerRunning = false;
				parserRunning = false;
				socket = null;
				closeException.printStackTrace();
			}

		}

		// Legacy mode succeeds only if the handshake reply has arrived by now; otherwise the link
		// is torn down and ERR_CLOSE returned.
		if (legacyMode) {
			if (handshakeOk)
				return OK;

			else {
				connected = false;
				readerThread.requestStop();
				parserThread.requestStop();
				try {
					socket.close();
					socket = null;
					return ERR_CLOSE;
				} catch (Exception e) {
					e.printStackTrace();

					handshakeOk = false;
					connected = false;
					readerRunning = false;
					parserRunning = false;
					return ERR_IO;
				}
			}
		}

		// Without legacy mode there is no handshake, so a successful socket connect alone gives
		// OK.
		if (connected) {
			return OK;

		} else {
			connected = false;
			handshakeOk = false;
			readerThread.requestStop();
			parserThread.requestStop();
			try {
				socket.close();
				socket = null;
				return ERR_UNKNOWN;
			} catch (Exception e) {
				e.printStackTrace();
				return ERR_IO;
			}

		}

	}

	/**
	 * Queues a raster image read from a file without sending it, so flushCommands must follow.
	 * BitmapFactory supplies only the width and height; the pixel bytes are read raw from the file
	 * starting at byte 62 (58 skipped, three tested, one skipped).
	 */
	public int printImageFile(String imagename) throws IOException {


		if (!connected)
			return ERR_NOT_CONNECTED;

		byte[] setpagemode = { 0x1B, 0x4C };
		byte[] endpagemode = { 0x1B, 0x0C };
		byte[] cancelcurrentpage = { 0x18 };

		File file = new File(imagename);
		if (!file.exists()) {
			return ERR_NO_FILE;
		}

		Bitmap inputImage = BitmapFactory.decodeFile(imagename);
		int w = inputImage.getWidth();
		int h = inputImage.getHeight();
		int nolines = h;
		// Each row is padded to a multiple of 32 pixels, which is 4 bytes. Width 100 gives 100 /
		// 32 = 3 plus 1 for the remainder, so 4 words and 16 bytes per line; width 96 gives
		// exactly 12.
		int nobyteperlines = w / 32 + (w % 32 == 0 ? 0 : 1);
		nobyteperlines *= 4;
		int totalbyte = nobyteperlines * nolines;
		boolean complement = false;
		DataInputStream input = new DataInputStream(new FileInputStream(file));

		if(legacyMode) {
			if(totalbyte > 9999)
				return ERR_TOO_LARGE;
		}
		byte[] bmpRows = new byte[totalbyte];
		byte[] rows = new byte[totalbyte];
		clearArray(bmpRows, bmpRows.length);
		clearArray(rows, rows.length);
		input.skipBytes(58);

		byte test[] = new byte[3];
		// complement ends true only if all three tested bytes are 0xFF. On the first two passes
		// test[2] is still 0, so only the third pass can set it. When true, every pixel byte is
		// inverted with XOR 0xFF as it is read.
		for (int i = 0; i < 3; i++) {
			test[i] = (byte) input.read();
			if (test[0] == -1 && test[1] == -1 && test[2] == -1) {
				complement = true;
				continue;
			}
			complement = false;
		}
		input.skipBytes(1);

		for (int i = 0; i < totalbyte; i++) {
			if (complement) {
				int number = input.read();
				number ^= 0xff;
				bmpRows[i] = (byte) number;
				continue;
			}
			bmpRows[i] = (byte) input.read();
		}

		// Rows are copied bottom-up: output row i takes stored row nolines - 1 - i. For example,
		// with 3 lines of 16 bytes, output row 0 comes from bytes 32 to 47.
		if (w % 32 == 0) {
			int m = 0;
			for (int i = 0; i < nolines; i++) {
				for (int j = 0; j < nobyteperlines; j++) {
					rows[m++] = bmpRows[totalbyte - nobyteperlines * (i + 1) + j];

				}
			}

		} else {
			int m = 0;
			for (int i = 0; i < nolines; i++) {
				for (int j = 0; j < nobyteperlines; j++) {
					// Whole bytes are copied, the byte holding the last pixels is masked, and the
					// rest of the row becomes zero. For width 100, bytes 0 to 11 are copied. For
					// byte 12, g = 8 - 4 = 4 and 255 << 4 = 0xFF0, whose low byte 0xF0 keeps the
					// top four bits. Bytes 13 to 15 become 0, because shifting left by 8 and
					// casting to byte leaves no set bits.
					if (j < w / 8) {
						rows[m] = bmpRows[totalbyte - nobyteperlines * (i + 1)
								+ j];
						m++;
						continue;
					}
					if (j == w / 8) {
						int g = 8 - (w % 8);
						int bit = 255;
						bit <<= g;
						rows[m] = (byte) (bmpRows[totalbyte - nobyteperlines
								* (i + 1) + j] & bit);
						m++;
						continue;
					}
					rows[m] = (byte) (bmpRows[totalbyte - nobyteperlines * (i + 1)
							+ j] << 8);
					m++;

				}

			}
		}

		// Images under 256 lines go out as one raster block whose header carries the bytes per
		// line and the line count, one byte each.
		if (nolines < 256) {
			byte[] rasterrectfull = { 0x1B, 0x58, 0x34, (byte) nobyteperlines,
					(byte) nolines };
			appendBytes(rasterrectfull, rasterrectfull.length);
			appendBytes(rows, rows.length);
			return OK;
		}
		// Taller images are split into pages of 255 lines. pageSize is 1020 times the number of
		// 32-pixel words, which equals 255 times the bytes per line. For example, width 100 and
		// height 600 give 4080-byte pages: two full pages, then a final block of 90 lines and 1440
		// bytes.
		appendBytes(setpagemode, setpagemode.length);
		byte setunit[] = { 0x1B, 0x57, 0x00, 0x00, 0x00, 0x00, 0x64, 0x03,
				(byte) 0xFF, 0x00 };
		appendBytes(setunit, setunit.length);
		int n;
		int pageSize;
		if (w % 32 == 0)
			pageSize = 1020 * ((w / 32) + 0);
		else
			pageSize = 1020 * ((w / 32) + 1);
		// Each full page is wrapped as the cancel byte, a raster header with 0xFF lines, the page,
		// then the end-page bytes.
		for (n = 0; n < nolines / 255; n++) {
			appendBytes(cancelcurrentpage, cancelcurrentpage.length);

			byte[] page = new byte[pageSize];
			System.arraycopy(rows, pageSize * n, page, 0, pageSize);
			byte rasterrectnofull[] = { 0x1B, 0x58, 0x34, (byte) nobyteperlines,
					(byte) (0xFF) };
			appendBytes(rasterrectnofull, rasterrectnofull.length);

			appendBytes(page, page.length);
			appendBytes(endpagemode, endpagemode.length);
		}
		// The remainder block is always emitted, with zero lines when the height is an exact
		// multiple of 255.
		appendBytes(cancelcurrentpage, cancelcurrentpage.length);
		byte setunitstep2[] = { 0x1B, 0x57, 0x00, 0x00, 0x00, 0x00, 0x64, 0x03,
				(byte) (nolines - 255 * n), 0x00 };
		appendBytes(setunitstep2, setunitstep2.length);

		byte rasterrectnofullfinal[] = { 0x1B, 0x58, 0x34, (byte) nobyteperlines,
				(byte) (nolines - 255 * n) };

		appendBytes(rasterrectnofullfinal, rasterrectnofullfinal.length);
		byte[] page = new byte[totalbyte - pageSize * n];
		System.arraycopy(rows, pageSize * n, page, 0, totalbyte - pageSize * n);

		appendBytes(page, page.length);
		return OK;
	}
	
	/**
	 * Same conversion as printImageFile, but from an in-memory image of bufferSize bytes. Sizes
	 * come from little-endian 32-bit fields in buffer: total size at bytes 2 to 5, width at 18 to
	 * 21, height at 22 to 25.
	 */
	public int printRasterBuffer(byte buffer[], int bufferSize) {


		if (!connected)
			return ERR_NOT_CONNECTED;

		byte[] setpagemode = { 0x1B, 0x4C };
		byte[] endpagemode = { 0x1B, 0x0C };
		byte[] cancelcurrentpage = { 0x18 };
		
		int fileSize = 0;
			int b1 = buffer[5];
 			 int b2 = buffer[4];
 			 int b3 = buffer[3];
 			 int b4 = buffer[2];
 		    
 		     if(b1 < 0)
 		     b1 += 256;
 		     else if(b2 < 0)
 		     b2 += 256;  		     else if(b3 < 0)
 		     b3 += 256;
 		     else if(b4 < 0)
 		     b4 += 256;  


 		     // Each shift keeps only the low eight bits of its byte; for example, (b2 << 24) >>> 8
 		     // puts b2 in bits 16 to 23 regardless of sign. Bytes 0x36 0x01 0x00 0x00 at indices 2
 		     // to 5 give 0x136 = 310.
 		     fileSize = (b1<<24)|(b2<<24 >>> 8)|(b3<<24 >>> 16)|(b4<<24 >>> 24); 
 		    
 		
 		
		if(legacyMode) {
			if(fileSize > 9999)
				return ERR_TOO_LARGE;
		}
		
		// The size field must equal bufferSize exactly; otherwise nothing is queued and
		// ERR_MISMATCH is returned.
		if(fileSize != bufferSize)
			return ERR_MISMATCH;
		
		int b1_width = buffer[21];
			 int b2_width = buffer[20];
			 int b3_width = buffer[19];
			 int b4_width = buffer[18];
		    
		     if(b1_width < 0)
		     b1_width += 256;
		     else if(b2_width < 0)
		     b2_width += 256;  		     else if(b3_width < 0)
		     b3_width += 256;
		     else if(b4_width < 0)
		     b4_width += 256;  


		     int w = (b1_width<<24)|(b2_width<<24 >>> 8)|(b3_width<<24 >>> 16)|(b4_width<<24 >>> 24); 

		     int b1_height = buffer[25];
			 int b2_height = buffer[24];
			 int b3_height = buffer[23];
			 int b4_height = buffer[22];
		    
		     if(b1_height < 0)
		     b1_height += 256;
		     else if(b2_height < 0)
		     b2_height += 256;  		     else if(b3_height < 0)
		     b3_height += 256;
		     else if(b4_height < 0)
		     b4_height += 256;  


		     int h = (b1_height<<24)|(b2_height<<24 >>> 8)|(b3_height<<24 >>> 16)|(b4_height<<24 >>> 24);  


		int nolines = h;
		int nobyteperlines = w / 32 + (w % 32 == 0 ? 0 : 1);
		nobyteperlines *= 4;
		int totalbyte = nobyteperlines * nolines;
		
		byte[] rows = new byte[totalbyte];
		clearArray(rows, totalbyte);
    		byte[] bmpRows = new byte[totalbyte];
		clearArray(bmpRows, totalbyte);
	
		boolean complement = false;
			byte test[] = new byte[3];
		for (int i = 0; i < 3; i++) {
			// Same three-byte test as the file version, read from buffer[58] to buffer[60]; pixel
			// bytes start at buffer[62].
			test[i] = buffer[i + 58];
			if (test[0] == -1 && test[1] == -1 && test[2] == -1) {
				complement = true;
				continue;
			}
			complement = false;
		}
 
		for (int i = 0; i < totalbyte; i++) { 
			if (complement) {
				int number = buffer[i + 58 + 4];
				number ^= 0xff;
				bmpRows[i] = (byte) number;
				continue;
			}
			bmpRows[i] = buffer[i + 58 + 4];
		}

		if (w % 32 == 0) {
			int m = 0;
			for (int i = 0; i < nolines; i++) {
				for (int j = 0; j < nobyteperlines; j++) {
					rows[m++] = bmpRows[totalbyte - nobyteperlines * (i + 1) + j];

				}
			}

		} else {
			int m = 0;
			for (int i = 0; i < nolines; i++) {
				for (int j = 0; j < nobyteperlines; j++) {
					if (j < w / 8) {
						rows[m] = bmpRows[totalbyte - nobyteperlines * (i + 1)
								+ j];
						m++;
						continue;
					}
					if (j == w / 8) {
						int g = 8 - (w % 8);
						int bit = 255;
						bit <<= g;
						rows[m] = (byte) (bmpRows[totalbyte - nobyteperlines
								* (i + 1) + j] & bit);
						m++;
						continue;
					}
					rows[m] = (byte) (bmpRows[totalbyte - nobyteperlines * (i + 1)
							+ j] << 8);
					m++;

				}

			}
		}

		// Unlike printImageFile, the single-block path here also queues a setunit command carrying
		// the line count.
		if (nolines < 256) {
			byte setunit[] = { 0x1B, 0x57, 0x00, 0x00, 0x00, 0x00, 0x64, 0x03,
					(byte) nolines, 0x00 };
			appendBytes(setunit, setunit.length);
			byte[] rasterrectfull = { 0x1B, 0x58, 0x34, (byte) nobyteperlines,
					(byte) nolines };
			appendBytes(rasterrectfull, rasterrectfull.length);
			appendBytes(rows, rows.length);
			return OK;
		}

		int n;
		int pageSize;

			if (w % 32 == 0)
				pageSize = (1020 * (w / 32));
			else
				pageSize = (1020 * (w / 32 + 1));
		// The page mode bytes are queued only on the multi-page path here.
		appendBytes(setpagemode, setpagemode.length);
		byte setunit[] = { 0x1B, 0x57, 0x00, 0x00, 0x00, 0x00, 0x64, 0x03,
				(byte) 0xFF, 0x00 };
		appendBytes(setunit, setunit.length);
		for (n = 0; n < nolines / 255; n++) {
			appendBytes(cancelcurrentpage, cancelcurrentpage.length);

			byte[] page = new byte[pageSize];
			System.arraycopy(rows, pageSize * n, page, 0, pageSize);

			byte rasterrectnofull[] = { 0x1B, 0x58, 0x34, (byte) nobyteperlines,
					(byte) (0xFF) };
			appendBytes(rasterrectnofull, rasterrectnofull.length);

			appendBytes(page, page.length);
			appendBytes(endpagemode, endpagemode.length);
		}
		appendBytes(cancelcurrentpage, cancelcurrentpage.length);
		byte setunitstep2[] = { 0x1B, 0x57, 0x00, 0x00, 0x00, 0x00, 0x64, 0x03,
				(byte) (nolines - 255 * n), 0x00 };
		appendBytes(setunitstep2, setunitstep2.length);

		byte rasterrectnofullfinal[] = { 0x1B, 0x58, 0x34, (byte) nobyteperlines,
				(byte) (nolines - 255 * n) };

		appendBytes(rasterrectnofullfinal, rasterrectnofullfinal.length);
		byte[] page = new byte[totalbyte - pageSize * n];
		System.arraycopy(rows, pageSize * n, page, 0, totalbyte - pageSize * n);

		appendBytes(page, page.length);
		
		return OK;
	

	}
	/**
	 * Variant of printImageFile that puts xLow, xHigh, yLow and yHigh, each cut to one byte, into
	 * the setunit commands. The setpagemode bytes are queued before the file check, so they stay
	 * queued when ERR_NO_FILE is returned.
	 */
	public int printFileToSlot(String imagename, int xLow, int xHigh, int yLow, int yHigh)
			throws IOException {


		if (!connected)
			return ERR_NOT_CONNECTED;

		byte[] setpagemode = { 0x1B, 0x4C };
		byte[] endpagemode = { 0x1B, 0x0C };
		byte[] cancelcurrentpage = { 0x18 };

		appendBytes(setpagemode, setpagemode.length);
		File file = new File(imagename);
		if (!file.exists()) {
			return ERR_NO_FILE;
		}

		Bitmap inputImage = BitmapFactory.decodeFile(imagename);
		int w = inputImage.getWidth();
		int h = inputImage.getHeight();
		
		
		int nolines = h;
		int nobyteperlines = w / 32 + (w % 32 == 0 ? 0 : 1);
		nobyteperlines *= 4;
		int totalbyte = nobyteperlines * nolines;
		boolean complement = false;
		DataInputStream input = null;
		input = new DataInputStream(new FileInputStream(file));
				
		if(legacyMode) {
		if(totalbyte > 9999)
			return ERR_TOO_LARGE;
		}
		
		byte[] bmpRows = new byte[totalbyte];
		byte[] rows = new byte[totalbyte];
		clearArray(bmpRows, bmpRows.length);
		clearArray(rows, rows.length);
		input.skipBytes(58);
		byte test[] = new byte[3];
		for (int i = 0; i < 3; i++) {
			test[i] = (byte) input.read();
			if (test[0] == -1 && test[1] == -1 && test[2] == -1) {
				complement = true;
				continue;
			}

			complement = false;
		}
		input.skipBytes(1);
		for (int i = 0; i < totalbyte; i++) {

			if (complement) {
				int number = input.read();
				number ^= 0xff;
				bmpRows[i] = (byte) number;
				continue;
			}
			bmpRows[i] = (byte) input.read();

		}

		if (w % 32 == 0) {
			int m1 = 0;
			for (int i = 0; i < nolines; i++) {
				for (int j = 0; j < nobyteperlines; j++) {
					rows[m1++] = bmpRows[totalbyte - nobyteperlines * (i + 1) + j];

				}
			}

		} else {
			int m1 = 0;
			for (int i = 0; i < nolines; i++) {
				for (int j = 0; j < nobyteperlines; j++) {
					if (j < w / 8) {
						rows[m1] = bmpRows[totalbyte - nobyteperlines * (i + 1)
								+ j];
						m1++;
						continue;
					}
					if (j == w / 8) {
						int b = 8 - (w % 8);
						int bit = 255;
						bit <<= b;
						rows[m1] = (byte) (bmpRows[totalbyte - nobyteperlines
								* (i + 1) + j] & bit);
						m1++;
						continue;
					}
					rows[m1] = (byte) (bmpRows[totalbyte - nobyteperlines * (i + 1)
							+ j] << 8);
					m1++;

				}

			}
		}

		if (nolines < 256) {
			byte setunit[] = { 0x1B, 0x57, (byte) xLow, (byte) xHigh, (byte) yLow,
					(byte) yHigh, 0x64, 0x03, (byte) nolines, 0x00 };
			appendBytes(setunit, setunit.length);
			byte[] rasterrectfull = { 0x1B, 0x58, 0x34, (byte) nobyteperlines,
					(byte) nolines };
			appendBytes(rasterrectfull, rasterrectfull.length);
			appendBytes(rows, rows.length);
			return OK;
		}

		int n1, pageSize;
		if (w % 32 == 0)
			pageSize = (1020 * (w / 32));
		else
			pageSize = (1020 * (w / 32 + 1));

		// Only the first page's setunit carries yLow and yHigh; later pages and the final block
		// put zero in those two bytes.
		for (n1 = 0; n1 < nolines / 255; n1++) {
			if (n1 == 0) {
				byte setunitstep2[] = { 0x1B, 0x57, (byte) xLow, (byte) xHigh,
						(byte) yLow, (byte) yHigh, 0x64, 0x03, (byte) (0xFF), 0x00 };
				appendBytes(setunitstep2, setunitstep2.length);
			} else {
				byte setunitstep2[] = { 0x1B, 0x57, (byte) xLow, (byte) xHigh, 0x00,
						0x00, 0x64, 0x03, (byte) (0xFF), 0x00 };
				appendBytes(setunitstep2, setunitstep2.length);
			}
			appendBytes(cancelcurrentpage, cancelcurrentpage.length);
			byte[] page = new byte[pageSize];
			System.arraycopy(rows, pageSize * n1, page, 0, pageSize);
			byte rasterrectnofull[] = { 0x1B, 0x58, 0x34, (byte) nobyteperlines,
					(byte) (0xFF) };
			appendBytes(rasterrectnofull, rasterrectnofull.length);
			appendBytes(page, page.length);
			appendBytes(endpagemode, endpagemode.length);
		}

		appendBytes(cancelcurrentpage, cancelcurrentpage.length);

		byte setunitstep2[] = { 0x1B, 0x57, (byte) xLow, (byte) xHigh, 0x00, 0x00,
				0x64, 0x03, (byte) (nolines - 255 * n1), 0x00 };
		appendBytes(setunitstep2, setunitstep2.length);

		// The cancel byte is queued a second time here, after the setunit for the remainder.
		appendBytes(cancelcurrentpage, cancelcurrentpage.length);

		byte rasterrectnofullfinal[] = { 0x1B, 0x58, 0x34, (byte) nobyteperlines,
				(byte) (nolines - 255 * n1) };
		appendBytes(rasterrectnofullfinal, rasterrectnofullfinal.length);

		byte[] page = new byte[totalbyte - pageSize * n1];
		System.arraycopy(rows, pageSize * n1, page, 0, totalbyte - pageSize * n1);

		appendBytes(page, page.length);

		return OK;

	}
	/**
	 * In-memory counterpart of printFileToSlot: it reads sizes from buffer as printRasterBuffer
	 * does, then queues slot-positioned pages as printFileToSlot does. setpagemode is queued
	 * before the size checks, so it stays queued on ERR_TOO_LARGE or ERR_MISMATCH.
	 */
	public int printRasterToSlot(byte[] buffer, int bufferSize, int xLow, int xHigh, int yLow, int yHigh)
		 {
		
		
				if (!connected)
					return ERR_NOT_CONNECTED;
		
				byte[] setpagemode = { 0x1B, 0x4C };
				byte[] endpagemode = { 0x1B, 0x0C };
				byte[] cancelcurrentpage = { 0x18 };
		
				appendBytes(setpagemode, setpagemode.length);
				
				int fileSize = 0;
			int b1 = buffer[5];
 			 int b2 = buffer[4];
 			 int b3 = buffer[3];
 			 int b4 = buffer[2];
 		    
 		     if(b1 < 0)
 		     b1 += 256;
 		     else if(b2 < 0)
 		     b2 += 256;  		     else if(b3 < 0)
 		     b3 += 256;
 		     else if(b4 < 0)
 		     b4 += 256;  


 		     fileSize = (b1<<24)|(b2<<24 >>> 8)|(b3<<24 >>> 16)|(b4<<24 >>> 24); 
 		
				
				if(legacyMode) {
				if(fileSize > 9999)
					return ERR_TOO_LARGE;
				}
		
				if(fileSize != bufferSize)
					return ERR_MISMATCH;
				
				int b1_width = buffer[21];
			 int b2_width = buffer[20];
			 int b3_width = buffer[19];
			 int b4_width = buffer[18];
		    
		     if(b1_width < 0)
		     b1_width += 256;
		     else if(b2_width < 0)
		     b2_width += 256;  		     else if(b3_width < 0)
		     b3_width += 256;
		     else if(b4_width < 0)
		     b4_width += 256;  


		     int w = (b1_width<<24)|(b2_width<<24 >>> 8)|(b3_width<<24 >>> 16)|(b4_width<<24 >>> 24); 

		     int b1_height = buffer[25];
			 int b2_height = buffer[24];
			 int b3_height = buffer[23];
			 int b4_height = buffer[22];
		    
		     if(b1_height < 0)
		     b1_height += 256;
		     else if(b2_height < 0)
		     b2_height += 256;  		     else if(b3_height < 0)
		     b3_height += 256;
		     else if(b4_height < 0)
		     b4_height += 256;  


		     int h = (b1_height<<24)|(b2_height<<24 >>> 8)|(b3_height<<24 >>> 16)|(b4_height<<24 >>> 24);  
		 
				int nolines = h;
				int nobyteperlines = w / 32 + (w % 32 == 0 ? 0 : 1);
				nobyteperlines *= 4;
				int totalbyte = nobyteperlines * nolines;
				
				byte[] rows = new byte[totalbyte];
				clearArray(rows, totalbyte);
	    		byte[] bmpRows = new byte[totalbyte];
				clearArray(bmpRows, totalbyte);
			
				boolean complement = false;
					byte test[] = new byte[3];
				for (int i = 0; i < 3; i++) {
					test[i] = buffer[i + 58];
					if (test[0] == -1 && test[1] == -1 && test[2] == -1) {
						complement = true;
						continue;
					}
					complement = false;
				}
		 
				for (int i = 0; i < totalbyte; i++) { 
					if (complement) {
						int number = buffer[i + 58 + 4];
						number ^= 0xff;
						bmpRows[i] = (byte) number;
						continue;
					}
					bmpRows[i] = buffer[i + 58 + 4];
				}
				if (w % 32 == 0) {
						int m1 = 0;
						for (int i = 0; i < nolines; i++) {
							for (int j = 0; j < nobyteperlines; j++) {
								rows[m1++] = bmpRows[totalbyte - nobyteperlines * (i + 1) + j];
			
							}
						}
			
					} else {
						int m1 = 0;
						for (int i = 0; i < nolines; i++) {
							for (int j = 0; j < nobyteperlines; j++) {
								if (j < w / 8) {
									rows[m1] = bmpRows[totalbyte - nobyteperlines * (i + 1)
											+ j];
									m1++;
									continue;
								}
								if (j == w / 8) {
									int b = 8 - (w % 8);
									int bit = 255;
									bit <<= b;
									rows[m1] = (byte) (bmpRows[totalbyte - nobyteperlines
											* (i + 1) + j] & bit);
									m1++;
									continue;
								}
								rows[m1] = (byte) (bmpRows[totalbyte - nobyteperlines * (i + 1)
										+ j] << 8);
								m1++;
			
							}
			
						}
					}
		
					if (nolines < 256) {
						byte setunit[] = { 0x1B, 0x57, (byte) xLow, (byte) xHigh, (byte) yLow,
								(byte) yHigh, 0x64, 0x03, (byte) nolines, 0x00 };
						appendBytes(setunit, setunit.length);
						byte[] rasterrectfull = { 0x1B, 0x58, 0x34, (byte) nobyteperlines,
								(byte) nolines };
						appendBytes(rasterrectfull, rasterrectfull.length);
						appendBytes(rows, rows.length);
						return OK;
					}

				int n1, pageSize;
				if (w % 32 == 0)
					pageSize = (1020 * (w / 32));
				else
					pageSize = (1020 * (w / 32 + 1));
				
				for (n1 = 0; n1 < nolines / 255; n1++) {
					if (n1 == 0) {
						byte setunitstep2[] = { 0x1B, 0x57, (byte) xLow, (byte) xHigh,
								(byte) yLow, (byte) yHigh, 0x64, 0x03, (byte) (0xFF), 0x00 };
						appendBytes(setunitstep2, setunitstep2.length);
					} else {
						byte setunitstep2[] = { 0x1B, 0x57, (byte) xLow, (byte) xHigh, 0x00,
								0x00, 0x64, 0x03, (byte) (0xFF), 0x00 };
						appendBytes(setunitstep2, setunitstep2.length);
					}
					appendBytes(cancelcurrentpage, cancelcurrentpage.length);
					byte[] page = new byte[pageSize];
					System.arraycopy(rows, pageSize * n1, page, 0, pageSize);
					byte rasterrectnofull[] = { 0x1B, 0x58, 0x34, (byte) nobyteperlines,
							(byte) (0xFF) };
					appendBytes(rasterrectnofull, rasterrectnofull.length);
					appendBytes(page, page.length);
					appendBytes(endpagemode, endpagemode.length);
				}
		
				appendBytes(cancelcurrentpage, cancelcurrentpage.length);
		
				byte setunitstep2[] = { 0x1B, 0x57, (byte) xLow, (byte) xHigh, 0x00, 0x00,
						0x64, 0x03, (byte) (nolines - 255 * n1), 0x00 };
				appendBytes(setunitstep2, setunitstep2.length);
		
				byte rasterrectnofullfinal[] = { 0x1B, 0x58, 0x34, (byte) nobyteperlines,
						(byte) (nolines - 255 * n1) };
				appendBytes(rasterrectnofullfinal, rasterrectnofullfinal.length);
		
				byte[] page = new byte[totalbyte - pageSize * n1];
				System.arraycopy(rows, pageSize * n1, page, 0, totalbyte - pageSize * n1);
		
				appendBytes(page, page.length);
				return OK;
		
		 }
	/**
	 * Queues the header ESC, 0x67, 0x55, x, y, then two bytes per UTF-16 char of the string (high
	 * byte first), then the tail 0, 0, 0x0A. x and y are cut to one byte.
	 */
	public int printUnicodeText(String utf32string, int x, int y)
			 {

		if (!connected)
			return ERR_NOT_CONNECTED;

		byte[] unicodeheader = { 0x1b, 0x67, 0x55, (byte) x, (byte) y };
		byte[] unicodeTail = { 0x00, 0x00, 0x0A };
		int j = 0;
		StringBuffer s = new StringBuffer();
		byte[] unicodeutf32data = new byte[utf32string.length() * 2];

		for (int i = 0; i < utf32string.length(); i++) {

			// s grows by one char per pass, so codePointAt(i) sees char i. A high surrogate has no
			// partner yet and is returned on its own, so each char maps to its own pair; for
			// example, 'A' gives 0x00 0x41.
			s.append(utf32string.charAt(i));
			unicodeutf32data[j++] = (byte) (s.codePointAt(i) >>> 8);
			unicodeutf32data[j++] = (byte) (s.codePointAt(i));

		}

		appendBytes(unicodeheader, unicodeheader.length);
		appendBytes(unicodeutf32data, unicodeutf32data.length);
		appendBytes(unicodeTail, unicodeTail.length);
		return OK;

	}

	/**
	 * Sends HEADER_BYTE, CMD_ENQ, TAIL_BYTE directly, bypassing commandBuffer, then blocks the
	 * caller for 500 ms.
	 */
	public void sendWakeup() {
		
		byte[] data = { HEADER_BYTE, CMD_ENQ, TAIL_BYTE }; 
		sendBytes(data, data.length);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	} 
	
	/**
	 * Only the connection is checked; the encoder's result is returned unchanged.
	 */
	public int printBitmapWithNames(int nPrintType, Bitmap bm, String folder, String name, String extension) {
		
		if (!connected)
			return ERR_NOT_CONNECTED;
		 return imageEncoder.convert(nPrintType, bm, folder, name, extension);		
	}
	
	/**
	 * Encodes bm through imageEncoder and queues the result through printRasterBuffer. path must
	 * name an existing file, or ERR_NO_FILE is returned before encoding.
	 */
	public int printBitmapChecked(int nPrintType, Bitmap bm, String path) {
		
		if (!connected)
			return ERR_NOT_CONNECTED;
		
		File file= new File(path);
		
		if(!file.exists())
			return ERR_NO_FILE;

			int h = bm.getHeight();
			int w = bm.getWidth();
			int bitmapHeaderSize = 28;
			int nolines = h;
			int nobyteperlines = w / 32 + (w % 32 == 0 ? 0 : 1);
			nobyteperlines *= 4;
			// The expected size is the padded pixel bytes plus 62 header bytes (14 + 28 + 20). For
			// example, width 100 and height 50 give 16 * 50 + 62 = 862, and printRasterBuffer
			// returns ERR_MISMATCH if the encoded size field differs.
			int bufferSize = nobyteperlines * nolines + 14 + bitmapHeaderSize + 20;
			byte[] data = imageEncoder.encode(nPrintType, bm, path);
			if(legacyMode) {
			if(data.length > 9999)
				return ERR_TOO_LARGE;
			// A one-byte result is an error code, not an image: known codes are passed back and
			// anything else becomes ERR_UNKNOWN.
			if (data.length == 1){
				if(data[0] == ERR_NO_FILE){
					return ERR_NO_FILE;
				}
				if(data[0] == ERR_STATUS_11)
					return ERR_STATUS_11;
				if(data[0] == ERR_STATUS_12)
					return ERR_STATUS_12;
				if(data[0] == ERR_STATUS_13)
					return ERR_STATUS_13;
				if(data[0] == ERR_STATUS_14)
					return ERR_STATUS_14;
				if(data[0] == ERR_STATUS_15)
					return ERR_STATUS_15;
				if(data[0] == ERR_TOO_LARGE)
					return ERR_TOO_LARGE;
				if(data[0] == ERR_STATUS_16)
					return ERR_STATUS_16;
				if(data[0] == ERR_STATUS_17)
					return ERR_STATUS_17;
				return ERR_UNKNOWN;
				
			}
			return printRasterBuffer(data, bufferSize);
			}
			// The non-legacy path mirrors the legacy one except that there is no 9999-byte cap.
			if (data.length == 1){
				if(data[0] == ERR_NO_FILE){
					return ERR_NO_FILE;
				}
				if(data[0] == ERR_STATUS_11)
					return ERR_STATUS_11;
				if(data[0] == ERR_STATUS_12)
					return ERR_STATUS_12;
				if(data[0] == ERR_STATUS_13)
					return ERR_STATUS_13;
				if(data[0] == ERR_STATUS_14)
					return ERR_STATUS_14;
				if(data[0] == ERR_STATUS_15)
					return ERR_STATUS_15;
				if(data[0] == ERR_TOO_LARGE)
					return ERR_TOO_LARGE;
				if(data[0] == ERR_STATUS_16)
					return ERR_STATUS_16;
				if(data[0] == ERR_STATUS_17)
					return ERR_STATUS_17;
				return ERR_UNKNOWN;
				
			}
			return printRasterBuffer(data, bufferSize);
		}
		
}
