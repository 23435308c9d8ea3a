/*
 * Stand-in for the chip-and-PIN terminal device (a Bluetooth EMV PIN pad) that
 * com.paypal.merchant.sdk.bond.protocol.BondTerminal drives. It works on a pair of streams (what
 * the driver writes, what the driver reads) and speaks the frame protocol both ways:
 * NAD PCB LEN INF LRC, PCB bit 0 set while more INF follows. The driver sends command APDUs (the
 * table in CommandData); each is answered with one frame holding an optional template
 * (E0 data, E2 choose application, E3 approved, E4 online authorisation, E5 declined,
 * E6 PIN status) and the status words 90 00. A chip card inserted with insert(Card) is reported
 * once the driver starts listening; after authorisation the stand-in asks for the application when
 * the card has several, takes the PIN, then asks for online authorisation (or declines a card made
 * to decline), approves when the server's answer is an authorisation code, and reports the card
 * removed.
 * Software update: a file selected that is not a key file is uploaded in chunks (DE D4 header, the
 * raw bytes after it) and accepted with DFA304; a configuration file takes its version at once, a
 * module (Miura_OS, Miura_MPI) at the next reset (D0 00), when the terminal restarts: it closes its
 * link and is found again on the next one, which the Link given to restartOn opens and hands to
 * relink. The file is the server's JSON naming the module and its version.
 * Keys: INIT_P2PE (D0 24) makes new key files (suggested-iksn.txt, prod-sign.crt, terminal.crt,
 * temp-keyload.crt; read with SELECT and READ BINARY) and sets the P2PE status to 1; keys imported
 * (SELECT P1 1, UPDATE BINARY) are taken by PROCESS_KEYS (D0 25), status 4 (SRED ready), when
 * tmk.bin is the SHA-256 of "TMK" and its certificate, as the server stand-in makes it, and
 * sred-iksn.txt the KSN it suggested; otherwise it answers 9F E3.
 */
package stub.device;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminalStandIn implements Runnable {

	/** A chip card: its applications (AID hex, label) and whether the terminal declines it. */
	public static class Card {
		final Map<String, String> applications = new LinkedHashMap<>();
		final boolean declined;

		public Card(boolean declined, String... aidsAndLabels) {
			this.declined = declined;
			for (int i = 0; i + 1 < aidsAndLabels.length; i += 2) {
				applications.put(aidsAndLabels[i], aidsAndLabels[i + 1]);
			}
		}
	}

	protected static final int SW_OK = 0x9000;
	protected static final int SW_NOT_SUPPORTED = 0x6D00;
	protected static final int SW_KEY_NOT_VALID = 0x9FE3;

	/** Opens the link a restarted terminal is found on again and hands its streams to relink. */
	public interface Link {
		void open() throws IOException;
	}

	private volatile InputStream fromDriver;
	private volatile OutputStream toDriver;
	private volatile Link nextLink;
	private final Thread thread = new Thread(this, "terminal-stand-in");
	private volatile boolean running = true;

	protected String serial = "PPM000A1B2C3";
	protected String osVersion = "M000-OS";
	protected String osBuild = "5-10";
	protected String mpiVersion = "M000-MPI";
	protected String mpiBuild = "1-21";
	protected final Map<String, String> configFiles = new LinkedHashMap<>();
	protected int p2peStatus = 4;
	protected int batteryLevel = 76;

	private volatile Card card;
	private boolean listening;
	private long amount = -1;
	private int currency;
	private String selectedAid;

	/** Modules uploaded, waiting for the reset that makes them take effect. */
	private final Map<String, String> pending = new LinkedHashMap<>();
	private ByteArrayOutputStream upload;
	private String selected;
	private final Map<String, byte[]> keyFiles = new LinkedHashMap<>();
	private final Map<String, ByteArrayOutputStream> imported = new LinkedHashMap<>();
	private int keyGeneration;

	public TerminalStandIn(InputStream fromDriver, OutputStream toDriver) {
		this.fromDriver = fromDriver;
		this.toDriver = toDriver;
		configFiles.put("ARQCDOL.CFG", "1.16");
		configFiles.put("CONTLESS.CFG", "2.3");
		thread.setDaemon(true);
		thread.start();
	}

	/** Puts a chip card in the slot; it is reported when the driver starts listening. */
	public void insert(Card card) {
		this.card = card;
	}

	/** The amount (minor units) of the last authorisation, -1 before any. */
	public synchronized long authorisedAmount() {
		return amount;
	}

	public synchronized int authorisedCurrency() {
		return currency;
	}

	public synchronized String selectedAid() {
		return selectedAid;
	}

	/** The version it holds of a module (Miura_OS, Miura_MPI) or configuration file. */
	public synchronized String version(String name) {
		return name.equals("Miura_OS") ? osVersion + "-" + osBuild
				: name.equals("Miura_MPI") ? mpiVersion + "-" + mpiBuild : configFiles.get(name);
	}

	public void restartOn(Link nextLink) {
		this.nextLink = nextLink;
	}

	/** The streams of a new link: what the driver writes, what the driver reads. */
	public void relink(InputStream fromDriver, OutputStream toDriver) {
		this.fromDriver = fromDriver;
		this.toDriver = toDriver;
	}

	/** A terminal without keys: P2PE status 0, uninitialised. */
	public synchronized void clearKeys() {
		p2peStatus = 0;
	}

	public synchronized int p2peStatus() {
		return p2peStatus;
	}

	public void close() {
		running = false;
		thread.interrupt();
	}

	@Override
	public void run() {
		ByteArrayOutputStream chained = new ByteArrayOutputStream();
		while (running) {
			try {
				byte[] header = readRaw(3);
				byte[] inf = readRaw(header[2] & 0xFF);
				readRaw(1);
				chained.write(inf);
				if ((header[1] & 0x01) == 0) {
					byte[] apdu = chained.toByteArray();
					chained.reset();
					synchronized (this) {
						answer(apdu);
					}
				}
			} catch (EOFException | InterruptedIOException e) {
				return;
			} catch (IOException e) {
				// the driver's writing thread ended; wait for the next one
				pause();
			}
		}
	}

	/** Reads bytes that follow unframed, such as the file chunk after its header. */
	protected byte[] readRaw(int count) throws IOException {
		byte[] bytes = new byte[count];
		int done = 0;
		while (done < count) {
			int read = fromDriver.read(bytes, done, count - done);
			if (read < 0) {
				throw new EOFException();
			}
			done += read;
		}
		return bytes;
	}

	/** Answers one command APDU: CLA INS P1 P2 [Lc data]. */
	protected void answer(byte[] apdu) throws IOException {
		int cla = apdu[0] & 0xFF;
		int ins = apdu[1] & 0xFF;
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, apdu.length) : new byte[0];
		if (cla == 0x00) {
			file(ins, apdu[2] & 0xFF, apdu[3] & 0xFF, data);
			return;
		}
		if (cla == 0xDE && ins == 0xD4) {
			Map<String, byte[]> fields = parse(data, 2);
			upload.write(readRaw((int) number(fields.get("DFA302"))));
			if (number(fields.get("DFA303")) == 1) {
				install(selected, upload.toByteArray());
				reply(template(0xE0, tlv("DFA304", new byte[] { 0x01 })));
			}
			return;
		}
		if (cla == 0xD0) {
			switch (ins) {
				case 0x20:
					reply(template(0xE0, tlv("9F1E", ascii(serial)),
							tlv("EF", tlv("DF0D", ascii(mpiVersion)), tlv("DF7F", ascii(mpiBuild))),
							tlv("EF", tlv("DF0D", ascii(osVersion)), tlv("DF7F", ascii(osBuild)))));
					return;
				case 0x21:
					ByteArrayOutputStream files = new ByteArrayOutputStream();
					for (Map.Entry<String, String> file : configFiles.entrySet()) {
						files.write(tlv("ED", tlv("DF0D", ascii(file.getKey())),
								tlv("DF7F", ascii(file.getValue()))));
					}
					reply(template(0xE0, files.toByteArray()));
					return;
				case 0x22:
					reply(template(0xE0, tlv("DFA209", new byte[] { 0x00 }),
							tlv("DFA20A", new byte[] { (byte) batteryLevel })));
					return;
				case 0x23:
					reply(template(0xE0, tlv("DFAE01", new byte[] { (byte) p2peStatus })));
					return;
				case 0x26:
					listening = true;
					reply(null);
					if (card != null) {
						reply(template(0xE0, tlv("48", new byte[] { 0x03, 0x00 })));
					}
					return;
				case 0x2A:
					listening = false;
					reply(null);
					return;
				case 0x24:
					makeKeyFiles();
					reply(null);
					return;
				case 0x25:
					reply(null, processKeys() ? SW_OK : SW_KEY_NOT_VALID);
					return;
				case 0x00:
					reset();
					return;
				case 0x27:
				case 0x28:
				case 0x29:
					reply(null);
					return;
				default:
					break;
			}
		} else if (cla == 0xDE && card != null && listening) {
			switch (ins) {
				case 0xD1:
					authorise(data);
					return;
				case 0xD3:
					selectedAid = hex(data);
					reply(null);
					verifyPin();
					return;
				case 0xD5:
					reply(null);
					finish(hasApproval(data) ? 0xE3 : 0xE5);
					return;
				default:
					break;
			}
		}
		reply(null, SW_NOT_SUPPORTED);
	}

	/**
	 * SELECT (P1 0: a key file to read, or else a file to upload; P1 1: a key to import), READ
	 * BINARY of the key file, UPDATE BINARY of the key.
	 */
	private void file(int ins, int p1, int p2, byte[] data) throws IOException {
		if (ins == 0xA4) {
			selected = new String(data, StandardCharsets.US_ASCII);
			if (p1 == 0x01) {
				imported.put(selected, new ByteArrayOutputStream());
			} else if (keyFiles.containsKey(selected)) {
				reply(template(0x6F, tlv("80", toBytes(keyFiles.get(selected).length, 2))));
				return;
			} else {
				upload = new ByteArrayOutputStream();
			}
			reply(template(0x6F, tlv("84", ascii(selected))));
		} else if (ins == 0xB0) {
			byte[] key = keyFiles.get(selected);
			int offset = ((p1 & 0x7F) << 16) | (p2 << 8) | (data[0] & 0xFF);
			reply(Arrays.copyOfRange(key, offset, Math.min(key.length, offset + (data[1] & 0xFF))));
		} else if (ins == 0xD6) {
			imported.get(selected).write(data, 1, data.length - 1);
			reply(null);
		} else {
			reply(null, SW_NOT_SUPPORTED);
		}
	}

	private void install(String name, byte[] file) {
		String version;
		try {
			version = new JSONObject(new String(file, StandardCharsets.UTF_8)).getString("version");
		} catch (JSONException e) {
			return;
		}
		if (name.startsWith("Miura_")) {
			pending.put(name, version);
		} else {
			configFiles.put(name, version);
		}
	}

	/** The uploaded modules take effect (their version keeps the name, e.g. M000-OS-6-01) and it restarts. */
	private void reset() throws IOException {
		for (Map.Entry<String, String> module : pending.entrySet()) {
			if (module.getKey().equals("Miura_OS")) {
				osBuild = module.getValue().substring(osVersion.length() + 1);
			} else {
				mpiBuild = module.getValue().substring(mpiVersion.length() + 1);
			}
		}
		if (pending.isEmpty() || nextLink == null) {
			pending.clear();
			reply(null);
			return;
		}
		pending.clear();
		OutputStream link = toDriver;
		nextLink.open();
		link.close();
	}

	private void makeKeyFiles() {
		String id = serial + "-" + ++keyGeneration;
		keyFiles.put("suggested-iksn.txt", ascii("IKSN: FFFF" + hex(sha256(id)).substring(0, 16)));
		keyFiles.put("prod-sign.crt", certificate("product signing " + serial));
		keyFiles.put("terminal.crt", certificate("terminal " + id));
		keyFiles.put("temp-keyload.crt", certificate("key loading " + id));
		imported.clear();
		p2peStatus = 1;
	}

	private boolean processKeys() {
		ByteArrayOutputStream tmk = imported.get("tmk.bin");
		ByteArrayOutputStream ksn = imported.get("sred-iksn.txt");
		if (tmk == null || ksn == null
				|| !Arrays.equals(tmk.toByteArray(), sha256("TMK" + new String(keyFiles.get("terminal.crt"), StandardCharsets.US_ASCII)))
				|| !Arrays.equals(ksn.toByteArray(), keyFiles.get("suggested-iksn.txt"))) {
			return false;
		}
		p2peStatus = 4;
		return true;
	}

	private static byte[] certificate(String subject) {
		return ascii("-----BEGIN CERTIFICATE-----\n" + Base64.getEncoder().encodeToString(sha256(subject))
				+ Base64.getEncoder().encodeToString(ascii(subject)) + "\n-----END CERTIFICATE-----");
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void authorise(byte[] data) throws IOException {
		Map<String, byte[]> fields = parse(data, 2);
		amount = number(fields.get("9F02"));
		currency = (int) number(fields.get("5F2A"));
		reply(null);
		if (card.applications.size() > 1) {
			ByteArrayOutputStream choices = new ByteArrayOutputStream();
			for (Map.Entry<String, String> application : card.applications.entrySet()) {
				choices.write(tlv("9F06", unhex(application.getKey())));
				choices.write(tlv("50", ascii(application.getValue())));
			}
			reply(template(0xE2, choices.toByteArray()));
		} else {
			selectedAid = card.applications.keySet().iterator().next();
			verifyPin();
		}
	}

	private void verifyPin() throws IOException {
		reply(template(0xE6, tlv("DFA101", new byte[] { 0x00 })));
		reply(template(0xE6, tlv("DFA102", new byte[] { 0x02 })));
		if (card.declined) {
			finish(0xE5);
		} else {
			reply(template(0xE4, cardRecord()));
		}
	}

	private void finish(int outcome) throws IOException {
		reply(template(outcome, cardRecord()));
		card = null;
		listening = false;
		reply(template(0xE0, tlv("48", new byte[] { 0x00, 0x00 })));
	}

	private byte[] cardRecord() throws IOException {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		record.write(tlv("9F06", unhex(selectedAid)));
		record.write(tlv("9F02", toBytes(amount, 6)));
		record.write(tlv("5F2A", toBytes(currency, 2)));
		record.write(tlv("9F1C", ascii(serial)));
		return record.toByteArray();
	}

	/** The server's answer is its authorisation code; one that is not blank approves. */
	private static boolean hasApproval(byte[] data) {
		return new String(data, StandardCharsets.US_ASCII).trim().length() > 0;
	}

	protected void reply(byte[] template) {
		reply(template, SW_OK);
	}

	/** Sends template + SW1 SW2 in one frame, or chained frames when it is long. */
	protected void reply(byte[] template, int sw) {
		byte[] inf = template == null ? new byte[0] : template;
		inf = Arrays.copyOf(inf, inf.length + 2);
		inf[inf.length - 2] = (byte) (sw >> 8);
		inf[inf.length - 1] = (byte) sw;
		try {
			for (int offset = 0; offset < inf.length; offset += 254) {
				int length = Math.min(254, inf.length - offset);
				byte[] frame = new byte[length + 4];
				frame[0] = 0x01;
				frame[1] = (byte) (offset + length < inf.length ? 0x01 : 0x00);
				frame[2] = (byte) length;
				System.arraycopy(inf, offset, frame, 3, length);
				for (int i = 0; i < frame.length - 1; i++) {
					frame[frame.length - 1] ^= frame[i];
				}
				toDriver.write(frame);
			}
			toDriver.flush();
		} catch (IOException e) {
			// the driver is no longer reading
		}
	}

	protected static byte[] template(int tag, byte[]... tlvs) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] tlv : tlvs) {
			body.write(tlv);
		}
		return encode(new byte[] { (byte) tag }, body.toByteArray());
	}

	protected static byte[] tlv(String tag, byte[]... values) throws IOException {
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (byte[] part : values) {
			value.write(part);
		}
		return encode(unhex(tag), value.toByteArray());
	}

	private static byte[] encode(byte[] tag, byte[] value) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (value.length > 255) {
			out.write(new byte[] { (byte) 0x82, (byte) (value.length >> 8), (byte) value.length });
		} else if (value.length > 127) {
			out.write(new byte[] { (byte) 0x81, (byte) value.length });
		} else {
			out.write(value.length);
		}
		out.write(value);
		return out.toByteArray();
	}

	/**
	 * The TLVs of a buffer at one level, by upper-case hex tag, after skipping a template header of
	 * headerBytes (tag and one length byte) when there is one.
	 */
	protected static Map<String, byte[]> parse(byte[] data, int headerBytes) {
		Map<String, byte[]> fields = new LinkedHashMap<>();
		int i = headerBytes;
		while (i < data.length) {
			int start = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while ((data[i++] & 0x80) != 0) {
					// further tag bytes
				}
			}
			String tag = hex(Arrays.copyOfRange(data, start, i));
			int length = data[i++] & 0xFF;
			if (length > 0x80) {
				int count = length & 0x7F;
				length = 0;
				for (int k = 0; k < count; k++) {
					length = (length << 8) | (data[i++] & 0xFF);
				}
			}
			fields.put(tag, Arrays.copyOfRange(data, i, i + length));
			i += length;
		}
		return fields;
	}

	private static long number(byte[] value) {
		long number = 0;
		for (byte b : value) {
			number = (number << 8) | (b & 0xFF);
		}
		return number;
	}

	private static byte[] toBytes(long value, int width) {
		byte[] bytes = new byte[width];
		for (int i = 0; i < width; i++) {
			bytes[width - 1 - i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}

	protected static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	protected static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}

	protected static byte[] unhex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static void pause() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
