/*
 * Builds command APDUs for the terminal as byte arrays and can also wrap an APDU given whole. The
 * private constructor lays out the bytes once, and the getters read header fields back from them.
 * Fixed commands are shared constants, while the factory methods build the TLV-carrying
 * transaction commands through a TerminalMessageTemplate.
 */
package com.paypal.merchant.sdk.bond.protocol;

import java.util.Arrays;

/**
 * A command APDU for the terminal: CLA INS P1 P2, then Lc and data when there is data, then Le when
 * one is given.
 *
 * Command bytes used with the terminal (CLA D0: device commands without data; CLA DE: transaction
 * commands whose data is an E0 template or raw bytes):
 * <pre>
 * D0 2A  abort transaction           D0 23  P2PE status
 * D0 22  battery status              D0 24  initialise P2PE
 * D0 20  software version            D0 25  process imported keys
 * D0 21  configuration file versions D0 26  start listening for cards
 * D0 27  PIN status                  D0 28  ready
 * D0 29  card status
 * DE D1  authorise: E0 {9F02 amount, 5F2A currency, 9C type, 9A date, 9F21 time, 9F41 counter}
 * DE D3  select application: the AID
 * DE D4  file chunk header (P1 = 1 on the last chunk): E0 {DFA301 offset, DFA302 length,
 *        DFA303 last}, the raw chunk bytes follow unframed
 * DE D5  continue the transaction with the data from the server
 * </pre>
 */
class CommandData {

	/**
	 * Each shared constant is a bare four-byte header with no Lc, data or Le.
	 */
	static final CommandData ABORT_TRANSACTION = new CommandData(0xD0, 0x2A, 0x00, 0x00, new byte[0]);
	static final CommandData CHECK_BATTERY = new CommandData(0xD0, 0x22, 0x00, 0x00, new byte[0]);
	static final CommandData CHECK_TERMINAL_CONFIG = new CommandData(0xD0, 0x20, 0x00, 0x00, new byte[0]);
	static final CommandData CHECK_TERMINAL_CONFIG_DETAILS = new CommandData(0xD0, 0x21, 0x00, 0x00, new byte[0]);
	static final CommandData CHECK_P2PE_STATUS = new CommandData(0xD0, 0x23, 0x00, 0x00, new byte[0]);
	static final CommandData INIT_P2PE = new CommandData(0xD0, 0x24, 0x00, 0x00, new byte[0]);
	static final CommandData PROCESS_KEYS = new CommandData(0xD0, 0x25, 0x00, 0x00, new byte[0]);
	static final CommandData START_LISTENING = new CommandData(0xD0, 0x26, 0x00, 0x00, new byte[0]);
	static final CommandData REQUEST_PIN_STATUS = new CommandData(0xD0, 0x27, 0x00, 0x00, new byte[0]);
	static final CommandData REQUEST_READY = new CommandData(0xD0, 0x28, 0x00, 0x00, new byte[0]);
	static final CommandData REQUEST_CARD_STATUS = new CommandData(0xD0, 0x29, 0x00, 0x00, new byte[0]);

	/**
	 * The full encoded APDU. getBytes returns this same array every time, so writing to it alters
	 * the command, including the shared constants.
	 */
	private final byte[] bytes;
	/**
	 * The payload alone, without the header, Lc or Le.
	 */
	private final byte[] data;

	CommandData(final int cla, final int ins, final int p1, final int p2, final byte[] data) {
		// An le of -1 means no Le byte is appended.
		this(cla, ins, p1, p2, data, -1);
	}

	CommandData(final int cla, final int ins, final int p1, final int p2, final int le) {
		// An Le-only command comes out as five bytes, the header then Le, with no Lc.
		this(cla, ins, p1, p2, new byte[0], le);
	}

	CommandData(final int cla, final int ins, final byte p1, final byte p2, final byte[] data, final int le) {
		// Widening a byte keeps its sign, but the later cast back to byte restores the same eight
		// bits, so P1 and P2 come out unchanged.
		this(cla, ins, (int) p1, (int) p2, data, le);
	}

	private CommandData(final int cla, final int ins, final int p1, final int p2, final byte[] data,
			final int le) {
		this.data = data;
		// Lc is present only when there is data: a seven-byte AID gives 4 + 1 + 7 = 12 bytes, and
		// no data with no Le gives 4 bytes.
		final int header = data.length > 0 ? 5 : 4;
		this.bytes = new byte[header + data.length + (le >= 0 ? 1 : 0)];
		bytes[0] = (byte) cla;
		bytes[1] = (byte) ins;
		bytes[2] = (byte) p1;
		bytes[3] = (byte) p2;
		if (data.length > 0) {
			// The byte cast keeps only the low eight bits of the data length.
			bytes[4] = (byte) data.length;
			System.arraycopy(data, 0, bytes, 5, data.length);
		}
		if (le >= 0) {
			bytes[bytes.length - 1] = (byte) le;
		}
	}

	/**
	 * A complete APDU given as bytes.
	 */
	CommandData(final byte[] apdu) {
		// Keeps the caller's array itself without copying. Data is the Lc bytes after the
		// five-byte header, cut at the array's end, and an APDU of five bytes or fewer has no
		// data.
		this.bytes = apdu;
		this.data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5,
				Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
	}

	byte[] getBytes() {
		return bytes;
	}

	byte[] getData() {
		return data;
	}

	int getCla() {
		// The masks read each header byte as a value from 0 to 255.
		return bytes[0] & 0xFF;
	}

	int getIns() {
		return bytes[1] & 0xFF;
	}

	int getP1() {
		return bytes[2] & 0xFF;
	}

	int getP2() {
		return bytes[3] & 0xFF;
	}

	/**
	 * Header of one chunk of a file upload.
	 */
	static CommandData fileChunkHeader(final int last, final int p2, final int offset, final int length,
			final int timeout) {
		final TerminalMessageTemplate template = new TerminalMessageTemplate((byte) 0xE0);
		template.addTlv(Tlv.fromIntTag301(offset));
		template.addTlv(Tlv.fromIntTag302(length));
		template.addTlv(Tlv.fromIntTag303(last));
		// P1 carries last, the same value the template holds in its third TLV.
		return new CommandData(0xDE, 0xD4, last, p2, template.encode());
	}

	/**
	 * Starts the authorisation of an amount (minor units) in a currency (ISO 4217 number).
	 */
	static CommandData authorisation(final long amount, final int currencyCode, final int counter,
			final int transactionType) {
		final TerminalMessageTemplate template = new TerminalMessageTemplate((byte) 0xE0);
		// The TLVs are added in this order, which sets their order in the data field.
		template.addTlv(Tlv.fromLongTag9F02(amount));
		template.addTlv(Tlv.fromIntTag5F2A(currencyCode));
		template.addTlv(Tlv.fromIntTag9C(transactionType));
		template.addTlv(Tlv.fromDateTag9A());
		template.addTlv(Tlv.fromTimeTag9F21());
		template.addTlv(Tlv.fromIntTag9F41(counter));
		return new CommandData(0xDE, 0xD1, 0x00, 0x00, template.encode());
	}

	static CommandData continueTransaction(final byte[] data) {
		// The server's bytes become the data field unchanged, with no template around them.
		return new CommandData(0xDE, 0xD5, 0x00, 0x00, data);
	}

	static CommandData selectApplication(final byte[] aid) {
		return new CommandData(0xDE, 0xD3, 0x00, 0x00, aid);
	}
}
