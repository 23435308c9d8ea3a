/*
 * Drives a card terminal through one shared instance. Public methods build Command objects and
 * write their fragments to a Transport. Replies come back through handleIncomingMessage or
 * parseTlvs, which joins chained frames and then routes each reply by the mutable step field and
 * the reply's template tag. Reply handlers update the card state, transactionActive, pinEntered
 * and the fallback flags, and report card events to cardListener and terminal events to callback.
 * Multi-step exchanges (reading key files, importing DUKPT keys, uploading queued files) are
 * chained: each reply handler sends the next request, so step has to be set before any request
 * whose reply depends on it.
 */
package com.paypal.merchant.sdk.bond.protocol;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.paypal.merchant.sdk.bond.listener.MiuraDataListener;
import com.paypal.merchant.sdk.bond.listener.MiuraEventListener;
import com.paypal.merchant.sdk.bond.listener.MiuraEventListener.BatteryState;
import com.paypal.merchant.sdk.bond.listener.MiuraEventListener.HsmError;
import com.paypal.merchant.sdk.bond.listener.MiuraEventListener.KeyLoadError;
import com.paypal.merchant.sdk.bond.listener.MiuraEventListener.ReaderState;
import com.paypal.merchant.sdk.bond.listener.MiuraEventListener.RsaCertError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public final class BondTerminal {

	/**
	 * Gates every Log.v call in this class; setVerbose writes the same field.
	 */
	public static boolean verbose = true;
	private static final String LOG_TAG = "BOND LIB";
	/**
	 * Created by the first getInstance call; later calls return it and ignore their Context
	 * argument.
	 */
	private static BondTerminal instance;
	private final Context context;
	/**
	 * Dereferenced without null checks in every not-connected path and in the terminal-event
	 * handlers, so setCallback has to run before any public command.
	 */
	protected MiuraEventListener callback;
	/**
	 * Receives card and transaction events from the reply handlers; it is also used without null
	 * checks once card replies arrive.
	 */
	private MiuraDataListener cardListener;
	private Transport transport;
	private TransportCallback transportCallback;
	private final int STATE_READY = 1;
	private final int STATE_BUSY = 2;
	private final int STATE_WAITING = 3;
	private final int STATE_PRESENT = 4;
	private final int STATE_ERROR = 5;
	private final int STATE_DONE = 6;
	/**
	 * PRESENT suppresses repeated insert reports and all swipe handling; the other values only
	 * steer handleCardRemoval.
	 */
	private CardState cardState;

	
	/**
	 * Compared with the first byte of tag DFA102 through unboxing, so the comparisons are numeric
	 * rather than by reference.
	 */
	private static final Byte RESULT_OK = (byte) 2;
	private static final Byte RESULT_INCORRECT = (byte) 3;
	private static final Byte RESULT_LAST_ATTEMPT = (byte) 1;

	
	/**
	 * Most constants only matter to reply routing: KEY_READ, KEY_WRITE, DUKPT_SELECT,
	 * DUKPT_IMPORT, P2PE_INIT, P2PE_STATUS, IMPORT and READ are checked by the handlers.
	 */
	private static final int STEP_INIT = 1;
	private static final int STEP_SELECT = 2;
	private static final int STEP_READ = 3;
	private static final int STEP_WRITE = 4;
	private static final int STEP_VERIFY = 5;
	private static final int STEP_IMPORT = 6;
	private static final int STEP_PROCESS = 7;
	private static final int STEP_FINISH = 8;
	protected static final int STEP_IDLE = 9;
	private static final int STEP_KEY_SELECT = 10;
	private static final int STEP_KEY_READ = 11;
	private static final int STEP_KEY_WRITE = 12;
	private static final int STEP_DUKPT_SELECT = 13;
	private static final int STEP_DUKPT_IMPORT = 14;
	private static final int STEP_DUKPT_CHECK = 15;
	private static final int STEP_P2PE_INIT = 16;
	private static final int STEP_P2PE_STATUS = 17;
	private static final int STEP_P2PE_READ = 18;
	private static final int STEP_FILE_WRITE = 19;
	/**
	 * Set before a request is sent so that the reply, which often carries no identifying template,
	 * reaches the right handler.
	 */
	private int step;
	
	private static final String BOND_TAG = "Bond";
	/**
	 * NONE and ALTERNATE are the two types for which handleCardRemoval keeps fallback silent; only
	 * NONE reports declines directly.
	 */
	public static class TransactionFlags {
	    public static final int NONE = 0x0000;
	    public static final int ALTERNATE = 0x0020;
	}

	/**
	 * Set by startTransaction. It is cleared by abort, approval, decline, card removal and swipe,
	 * and sendAuthorisation sends nothing while it is false.
	 */
	protected boolean transactionActive;
    protected boolean pinEntered;
	/**
	 * While a frame's flag bit 0 is set, payloads build up in chainedBuffer; the first frame
	 * without that bit completes the message.
	 */
	boolean chainedInProgress;
	byte []chainedBuffer;

	/**
	 * Stored by startTransaction and read only when sendAuthorisation runs after a card-inserted
	 * status.
	 */
	private long amount;
	private int currencyCode;
	private int transactionType;

	/**
	 * Counts chip-less insertions since the last reset; at three, magstripeFallback turns on.
	 */
	private int failedChipAttempts;
	/**
	 * magstripeFallback allows a swipe after repeated chip failure; fallbackPending marks a
	 * failure that has not reached the limit yet.
	 */
	private boolean magstripeFallback;
	private boolean fallbackPending;
	
	private String pendingCommandText;
	/**
	 * Reported through onUploadStarted once the terminal confirms that a queued file is selected.
	 */
	private long updateSize = 0;
	private Timer pinTimer = null;
	/**
	 * Set when a last-attempt notice has already reported onPinIncorrect(true), so the pending
	 * timer does not report the same failure again.
	 */
	private boolean pinTimeoutPending = false;
    /**
     * Set by a last-attempt PIN status so that the next incorrect result is reported as
     * onCardBlocked.
     */
    private boolean lastPinAttempt = false;


	/**
	 * Binds a TransportCallback to this instance so replies reach handleIncomingMessage.
	 * currencyCode starts at 826 until startTransaction takes the request's code.
	 */
	private BondTerminal(final Context context) {
		this.context = context;
		this.transportCallback = new TransportCallback(this);
		this.transport = TransportFactory.create(transportCallback);
		this.chainedInProgress = false;
		this.amount = 0;
		this.currencyCode = 826;
		this.failedChipAttempts = 0;
		this.setCardState(CardState.IDLE);
		this.setStep(STEP_IDLE);
		this.transactionActive = false;
        this.pinEntered = false;
        this.magstripeFallback = false;
        this.fallbackPending = false;
	}

	private void setCardState(final CardState cardState) {
		this.cardState = cardState;
	}
	
	public CardState getState() {
		return this.cardState;
	}


	/**
	 * Lazy creation with a null check and no locking.
	 */
	public static BondTerminal getInstance(final Context context) {
		if (null == instance) {
			instance = new BondTerminal(context);
		}
		return instance;
	}
	
	public Context getContext(){
		return this.context;
	}

	public static void setVerbose(final boolean setting) {
		verbose = setting;
	}

	/**
	 * Reads the state of the transport that TransportFactory.create returns for the shared
	 * callback, and compares it with STATE_CONNECTED.
	 */
	public boolean isConnected() {
		final Transport transport = TransportFactory.create(transportCallback);
		if (transport.getState() == Transport.STATE_CONNECTED) {
			return true;
		} else {
			return false;
		}
	}


	public void setCallback(final MiuraEventListener callback) {
		this.callback = callback;
	}

	
	public void setCardListener(final MiuraDataListener callback) {
		this.cardListener = callback;
	}

	
	/**
	 * Records the amount, the currency and the flag even when the terminal is not connected. The
	 * authorisation itself is sent later by sendAuthorisation, once a card-inserted status
	 * arrives.
	 */
	public void startTransaction(final boolean resetFallback, final long amount,
			final TransactionRequest transactionRequest,
			final int transactionflag) {
		this.amount = amount;
		this.currencyCode = transactionRequest.getCode();
		this.transactionType = transactionflag;
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}

		if (verbose) {
			Log.v(LOG_TAG, "Please Insert or swipe your card.");
		}
		this.transactionActive = true;
		// Passing false keeps failedChipAttempts, so chip failures counted during earlier attempts
		// still add up toward the three-failure fallback.
		if (resetFallback) {
			resetFallback();
		}
		this.startListening();
		// STEP_INIT is set after START_LISTENING is written; no reply handler checks STEP_INIT, so
		// replies go through template dispatch.
		this.setStep(STEP_INIT);


	}
	
	
	/**
	 * Clears all chip-fallback tracking; swipe and card-insert handling also reset parts of it.
	 */
	void resetFallback() {
		this.fallbackPending = false;
		this.magstripeFallback = false;
		this.failedChipAttempts = 0;
	}

	
	/**
	 * The card state drops to IDLE only when no card is present. onCardRemoved sets NOT_PRESENT
	 * before calling here, so after a removal the state ends at IDLE.
	 */
	public void abortTransaction() {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		if (verbose) {
			Log.v(LOG_TAG, "Abrting transaction....");
		}
		this.sendPackets(Command.ABORT_TRANSACTION);
		this.setStep(STEP_IDLE);
		if (this.isCardAbsent()) {
			this.setCardState(CardState.IDLE);
		}
		this.transactionActive = false;

	}
	
	/**
	 * Any state except PRESENT counts as absent, including LISTENING.
	 */
	private boolean isCardAbsent() {
		return !CardState.PRESENT.equals(this.cardState);
	}

	
	public void checkBatteryLevel() {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		// During a key exchange every data reply is taken for key data, so the battery reply
		// would corrupt it; the next poll asks again.
		if (step == STEP_KEY_READ || step == STEP_KEY_WRITE || step == STEP_DUKPT_SELECT || step == STEP_DUKPT_IMPORT) {
			return;
		}
		if (verbose) {
			Log.v(LOG_TAG, "Checking terminal's battery level.....");
		}
		// The reply arrives as a response-data template and is read from tags DFA209 and DFA20A in
		// handleResponseDataTemplate.
		this.sendPackets(Command.CHECK_BATTERY);
	}

	public void checkTerminalConfig() {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		if (verbose) {
			Log.v(LOG_TAG, "Checking terminal's config.....");
		}
		this.sendPackets(Command.CHECK_TERMINAL_CONFIG);
	}

	/**
	 * The hex text becomes the command body through ByteCodec.hexToBytes. Step is left unchanged,
	 * so the reply is routed by whatever step is current.
	 */
	public void sendCommand(final String command) {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		if (verbose) {
			Log.v(LOG_TAG, "Sending a command to terminal");
		}
		final Command cmd = new Command((byte) 1, (byte) 0x00, new CommandData(
				ByteCodec.hexToBytes(command)));
		this.sendPackets(cmd);
	}
	
	
	/**
	 * Keyed by the terminal path. HashMap iteration order, not insertion order, decides which file
	 * uploads next.
	 */
	private final Map<String, File> pendingFiles = new HashMap<String, File>();

	
	
	/**
	 * Queuing the same path again replaces the earlier file.
	 */
	public void queueFile(final String path, final File content) {
		this.pendingFiles.put(path, content);
	}

	
	/**
	 * Starts sending the queued files. The size is only stored here and reported through
	 * onUploadStarted when the terminal confirms a queued file's selection.
	 */
	public void startUpdate(final long updateSize) {
		this.updateSize = updateSize;
		// The terminal's reply to the selection comes back as a 0x6F template and starts writeFile
		// through handleFileMessage.
		this.selectPendingUpdate();
	}

	
	/**
	 * Returns true when a selection was sent. With an empty queue, onTerminalUpdated fires even if
	 * nothing was ever uploaded.
	 */
	private boolean selectPendingUpdate() {
		String fileName = this.getPendingFileName();
		if (null != fileName) {
			Log.i(BOND_TAG, "Selecting for Update: " + fileName);
			this.selectUpdateFile(fileName);
			return true;
		}
		// With nothing queued, the update is reported done immediately.
		callback.onTerminalUpdated();
		return false;
	}

	
	/**
	 * Gives the first key in HashMap order, or null when the queue is empty.
	 */
	public String getPendingFileName() {
		Set<String> keys = this.pendingFiles.keySet();
		Iterator<String> iter = keys.iterator();
		if (iter.hasNext()) {
			return iter.next();
		}
		return null;
	}

    public boolean hasPendingFiles() {
        return !this.pendingFiles.isEmpty();
    }

	/**
	 * Streams one queued file in 120 KiB pieces. Each piece is a writeChunk header command
	 * followed by the raw bytes, which are written straight to the transport without fragmenting.
	 * For a 300 KiB file the pieces are 122880 bytes at 0, 122880 at 122880 and 61440 at 245760,
	 * and only the last one gets the final-chunk flag.
	 */
	private void writeFile(final String path) {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		this.setStep(STEP_FILE_WRITE);
		// Removing the entry before sending means the next selectPendingUpdate picks a different
		// file. An unknown path reports a failure instead.
		final File file = this.pendingFiles.remove(path);
		if (null == file) {
			callback.onTerminalUpdateFailed();
			return;
		}

		// The length is cast to int, so sizes and offsets are handled in int arithmetic.
		final int fileSize = (int) file.length();
		final int chunkSize = 120 * 1024;
		int remaining = fileSize;
		int start = 0;
		int totalRead = 0;
		FileInputStream fis;
		BufferedInputStream buf;

		try {
			fis = new FileInputStream(file);
			buf = new BufferedInputStream(fis);
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			callback.onTerminalUpdateFailed();
			return;
		}

		final byte[] buffer = new byte[chunkSize];
		int read = 0;
		while (remaining != 0) {
			try {
				read = buf.read(buffer, 0, chunkSize);
			} catch (final IOException e) {
				e.printStackTrace();
			}
			Command commandChunk = null;
			// The first argument is 1 only when this read drains the remaining bytes, which marks
			// the last piece.
			if (remaining == read) {
				commandChunk = Command.writeChunk(1, 0, start, read, 1000);
			} else {
				commandChunk = Command.writeChunk(0, 0, start, read, 1000);
			}
			if (remaining == read) {
				Log.i(BOND_TAG, "Now Writing the last chunk of " + path);
			}

			totalRead += read;
			// Stop if the terminal disconnected mid transfer
			if(!this.isConnected()){
				callback.onTerminalUpdateFailed();
				break;
			}
			// Progress counts bytes read so far, reported before the piece is sent.
			callback.onUploadProgress(totalRead);
			sendPackets(commandChunk);
			writeToTransport(buffer, read);

			remaining -= read;
			start += read;
		}
		// Runs after a normal finish and also after the disconnect break.
		try {
			fis.close();
			buf.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Sent with no connection check and no step change.
	 */
	public void sendHeartbeat() {
		final CommandData data = new CommandData(0xD0, 0,
				1, 0x00, 0);
		final Command cmd = new Command(data);
		sendPackets(cmd);
	}

	
	public void checkTerminalConfigDetails() {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		if (verbose) {
			Log.v(LOG_TAG, "Checking terminal's config.....");
		}
		this.sendPackets(Command.CHECK_TERMINAL_CONFIG_DETAILS);
	}

	
	/**
	 * No handler checks STEP_DUKPT_CHECK, so the reply is routed by template; its DFAE01 code
	 * becomes a ReaderState or a KeyLoadError.
	 */
	public void checkP2peStatus() {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		if (verbose) {
			Log.v(LOG_TAG, "Checking terminal's P2PE Status.....");
		}
		this.setStep(STEP_DUKPT_CHECK);
		this.sendPackets(Command.CHECK_P2PE_STATUS);
	}

	
	/**
	 * A reply with no data and status 0x9000 starts readP2peKeys. Any other status is mapped from
	 * SW2 to an RsaCertError.
	 */
	public void initP2pe() {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		if (verbose) {
			Log.v(LOG_TAG, "Initializing terminal's P2PE .....");
		}
		this.setStep(STEP_P2PE_INIT);
		this.sendPackets(Command.INIT_P2PE);

	}

	/**
	 * Read in this order, one at a time; keyFileIndex points at the file being read.
	 */
	private String[] keyFileNames = new String[] {"suggested-iksn.txt",
			"prod-sign.crt", "terminal.crt", "temp-keyload.crt" };
	private int keyFileIndex = 0;
	private int keyFileSize = 0;
	private int keyFileOffset = 0;
	/**
	 * Largest number of bytes asked for in one read request.
	 */
	private final int CHUNK_SIZE = 240;
	private byte[] keyFileBuffer = null;
	/**
	 * Filled by finishKeyFile and passed to onTerminalInfo after the last name.
	 */
	private ArrayList<TlvRecord> keyFiles = new ArrayList<TlvRecord>();

	
	/**
	 * Starts from the first name with a fresh list, so any records from an earlier run are
	 * dropped.
	 */
	private void readP2peKeys() {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		if (verbose) {
			Log.v(LOG_TAG, "Reading P2PE Keys .....");
		}
		this.setStep(STEP_KEY_READ);
		keyFileIndex = 0;
		keyFiles = new ArrayList<TlvRecord>();
		this.selectP2peKey(keyFileNames[keyFileIndex]);
	}

	
	/**
	 * The file name bytes form the command body. Under STEP_KEY_READ the 0x6F reply goes to
	 * handleKeyFileSize.
	 */
	private void selectP2peKey(final String path) {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		if (verbose) {
			Log.v(LOG_TAG, "Selecting P2PE Keys -> " + path);
		}
		this.setStep(STEP_KEY_READ);
		final CommandData data = new CommandData(0x00, 0xA4,
				0x00, 0x00, path.getBytes());
		final Command cmd = new Command(data);
		this.sendPackets(cmd);
	}

	
	/**
	 * Splits the offset into three bytes: the first goes into P1 with bit 0x80 set, the second
	 * into P2, and the third becomes the one-byte body; chunkSize is the expected reply length.
	 * STEP_KEY_WRITE sends the data reply to appendKeyData.
	 */
	private void readKeyFileChunk(final int offset, final int chunkSize) {
		if (verbose) {
			Log.v(LOG_TAG, "Reading " + chunkSize + " byte from offset "
					+ offset + " from file -> " + keyFileNames[keyFileIndex]);
		}
		this.setStep(STEP_KEY_WRITE);
		final byte[] bytes = ByteCodec.toBytes(offset, 3);
		final byte p1 = (byte) (0x80 | bytes[0]);
		final byte p2 = bytes[1];
		final CommandData data = new CommandData(0x00, 0xB0,
				p1, p2, new byte[] { bytes[2] }, chunkSize);
		final Command cmd = new Command(data);
		this.sendPackets(cmd);
	}

	
	/**
	 * Uses the device's local time. The yyMMdd and HHmmss digits are joined to the fixed hex
	 * prefix and all of it goes through hexToBytes in sendCommand.
	 */
	public void sendDateTime() {
		final Date date = new Date();
		final String numericDate = new SimpleDateFormat("yyMMdd").format(date);
		final String exactTime = new SimpleDateFormat("HHmmss").format(date);
		this.sendCommand("D01000000DE00B9A03" + numericDate + "9F2103"
				+ exactTime);
	}

    /**
     * Copies one reply at keyFileOffset and then advances by the size that was requested, not by
     * data.length. For a 500-byte file the reads are 240 at 0, 240 at 240 and 20 at 480, after
     * which the offset 500 reaches the size and the file is finished.
     */
    private void appendKeyData(final byte[] data) {

		if (verbose) {
			Log.v(LOG_TAG, "Data available: " + ByteCodec.toHex(data));
			Log.v(LOG_TAG, "adding " + data.length + " bytes to the file -> "
					+ keyFileNames[keyFileIndex]);
		}

		try {
			System.arraycopy(data, 0, keyFileBuffer, keyFileOffset, data.length);
			keyFileOffset += nextChunkSize();

			if (keyFileOffset >= keyFileSize) {
				finishKeyFile();
			} else {
				this.readKeyFileChunk(keyFileOffset, nextChunkSize());
			}

		} catch (final Exception e) {
			e.printStackTrace();
			this.checkP2peStatus();
		}
	}

	/**
	 * After the last name, all collected records go to onTerminalInfo at once; otherwise the next
	 * file is selected and the cycle repeats.
	 */
	private void finishKeyFile() {
		final TlvRecord keyFile = new TlvRecord();
		keyFile.setName(keyFileNames[keyFileIndex]);
		this.stripKsnPrefix(keyFile);
		keyFiles.add(keyFile);
		keyFileIndex++;
		if (keyFileIndex >= keyFileNames.length) {
			callback.onTerminalInfo(keyFiles);
		} else {
			this.selectP2peKey(keyFileNames[keyFileIndex]);
		}
	}

	/**
	 * Decodes the whole buffer with the default charset and removes every "IKSN: " in every file,
	 * not only the KSN file. The pattern holds no regex metacharacters, so replaceAll matches it
	 * literally.
	 */
	private void stripKsnPrefix(final TlvRecord keyFile) {
		final String payload = new String(keyFileBuffer);
		final String withoutPrefix = payload.replaceAll("IKSN: ", "");
		keyFile.setPayload(withoutPrefix.getBytes());
	}

	
	/**
	 * Reads the big-endian size in tag 80; bytes 01 F4 give 500. Without the tag the size stays 0,
	 * so the first read asks for 0 bytes and the buffer keeps its earlier array.
	 */
	private void handleKeyFileSize(final HashMap<String, ArrayList<Tlv>> index) {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		if (verbose) {
			Log.v(LOG_TAG, "Reading P2PE Keys -> " + keyFileNames[keyFileIndex]);
		}
		keyFileOffset = 0;
		keyFileSize = 0;

		// File size tag
		if (index.containsKey("80")) {
			final byte[] size = index.get("80").get(0).getValue();
			for (int i = 0; i < size.length; i++) {
				keyFileSize <<= 8;
				keyFileSize += (size[i] & 0xFF);
			}
			if (verbose) {
				Log.v(LOG_TAG, "File size -> " + keyFileSize);
			}
			keyFileBuffer = new byte[keyFileSize];
		}
		this.readKeyFileChunk(0, nextChunkSize());
	}

	/**
	 * Remaining bytes capped at 240; with size 500 and offset 480 this gives 20.
	 */
	private int nextChunkSize() {
		return Math.min(CHUNK_SIZE, keyFileSize - keyFileOffset);
	}

	/*
	 * DUKPT Key Management
	 */

	ArrayList<TlvRecord> dukptKeys;
	/**
	 * dukptKeyIndex selects the record being imported; importChunkCount counts replies to its
	 * chunks, and totalImportChunks is how many chunks were sent.
	 */
	private int dukptKeyIndex = 0;
	private int importChunkCount = 0;
	private int totalImportChunks = 0;

	/**
	 * The list needs at least one record, because get(0) on an empty list throws.
	 */
	public void importDukptKeys(final ArrayList<TlvRecord> keys) {
		dukptKeys = keys;
		this.setStep(STEP_DUKPT_SELECT);
		dukptKeyIndex = 0;
		this.selectDukptKey(dukptKeys.get(dukptKeyIndex).getName());
	}

	/**
	 * Uses P1 0x01, unlike the key-file selection. Under STEP_DUKPT_SELECT the 0x6F reply goes to
	 * handleDukptSelectResponse.
	 */
	private void selectDukptKey(final String path) {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		if (verbose) {
			Log.v(LOG_TAG, "Selecting DUKPT Keys -> " + path);
		}
		this.setStep(STEP_DUKPT_SELECT);
		final CommandData data = new CommandData(0x00, 0xA4,
				0x01, 0x00, path.getBytes());
		final Command cmd = new Command(data);
		this.sendPackets(cmd);
	}

	/**
	 * The reply's tags are not read; any selection reply starts the chunk upload for the current
	 * record.
	 */
	private void handleDukptSelectResponse(
			final HashMap<String, ArrayList<Tlv>> index) {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		if (verbose) {
			Log.v(LOG_TAG, "Importing DUKPT Keys -> "
					+ dukptKeys.get(dukptKeyIndex).getName());
		}
		this.sendKeyImportChunks();
	}

	/**
	 * No handler checks STEP_P2PE_READ, so the reply goes through template dispatch and reaches
	 * handleFileMessage through its tag 84 path.
	 */
	private void selectUpdateFile(final String path) {
		if (!this.isConnected()) {
			callback.onNotConnected();
			return;
		}
		this.setStep(STEP_P2PE_READ);
		final CommandData data = new CommandData(0x00, 0xA4,
				0x00, 0x00, path.getBytes());
		final Command cmd = new Command(data);
		this.sendPackets(cmd);
	}

	/**
	 * Sends every chunk of the current record without waiting for replies, then records the chunk
	 * count that handleKeyImportResponse waits for. A single-line hsm.crt body is rewrapped into
	 * 64-character lines between the markers: 130 characters become lines of 64, 64 and 2. KSN
	 * files get the "IKSN: " prefix that stripKsnPrefix removes when reading.
	 */
	private void sendKeyImportChunks() {
		final int chunkSize = 248;
		int sent = 0;
		int chunkIndex = 0;
		int size = 0;
		this.setStep(STEP_DUKPT_IMPORT);
		importChunkCount = 0;

		byte[] payload = dukptKeys.get(dukptKeyIndex).getPayload();
		if (dukptKeys.get(dukptKeyIndex).getName().equalsIgnoreCase("hsm.crt")) {

			String certString = new String(payload);

			certString = certString.replace("-----BEGIN CERTIFICATE-----", "");
			certString = certString.replace("-----END CERTIFICATE-----", "");
			if (certString.contains("\n")) {
				// Do nothing
			} else {
				final int charPerline = 64;
				String keyLines = "";
				String line = "";

				final int totalLines = certString.length() / charPerline;
				for (int i = 0; i <= totalLines; i++) {
					final int lineOffset = i * charPerline;
					final int lineEnd = Math.min(lineOffset + charPerline,
							certString.length());
					line = certString.substring(lineOffset, lineEnd);
					keyLines += line;
					// When the length is an exact multiple of 64, the last loop pass yields an
					// empty line, and this check keeps it from adding a blank line.
					if (line.length() > 0) {
						keyLines += "\n";// add line feeds
					}
				}
				certString = "-----BEGIN CERTIFICATE-----" + "\n" + keyLines
						+ "-----END CERTIFICATE-----";
				payload = certString.getBytes();
			}
		} else if (dukptKeys.get(dukptKeyIndex).getName().contains("iksn")) {
			String iksn = new String(payload);
			if (!iksn.contains("IKSN: ")) {
				iksn = "IKSN: " + iksn;
			}
			payload = iksn.getBytes();
		}

		// Both counters start at 0, so the first pass always runs unless the payload is empty. A
		// 600-byte payload goes as 248 at 0, 248 at 248 and 104 at 496; 496 plus 104 equals 600,
		// which ends the loop with three chunks.
		while (sent + size != payload.length) {
			sent = chunkIndex * chunkSize;
			size = Math.min(chunkSize, payload.length - sent);
			final byte[] start = ByteCodec.toBytes(sent, 3);
			final byte p1 = (byte) (0x80 | start[0]);
			final byte p2 = start[1];

			// Like the key reads, the offset's third byte leads the body, followed by the payload
			// slice.
			final byte[] data = new byte[size + 1];
			data[0] = start[2];
			System.arraycopy(payload, sent, data, 1, size);
			final CommandData command = new CommandData(0x00,
					0xD6, p1, p2, data);
			final Command cmd = new Command(command);
			this.sendPackets(cmd);
			chunkIndex++;
		}
		totalImportChunks = chunkIndex;
	}

	/**
	 * Counts replies, whether from the data path or from a 0x9000 status with no data. When all
	 * chunks of a record are acknowledged, it selects the next record or, after the last, sends
	 * PROCESS_KEYS under STEP_P2PE_STATUS.
	 */
	private void handleKeyImportResponse(final byte[] data) {
		if (verbose) {
			Log.v(LOG_TAG, "Import Key Response received: " + ByteCodec.toHex(data));
		}
		importChunkCount++;
		if (importChunkCount == totalImportChunks) {
			this.setStep(STEP_DUKPT_SELECT);
			dukptKeyIndex++;
			if (dukptKeyIndex >= dukptKeys.size()) {
				if (verbose) {
					Log.v(LOG_TAG, "Processing Keys.......");
				}
				this.setStep(STEP_P2PE_STATUS);
				this.sendPackets(Command.PROCESS_KEYS);
			} else {
				this.selectDukptKey(dukptKeys.get(dukptKeyIndex).getName());
			}
		}
	}

	/**
	 * Writes the command's fragments in order; a failed write is only logged, and later fragments
	 * are still attempted.
	 */
	private void sendPackets(final Command command) {
		final ArrayList<Command> fragments = command.getFragments();
		for (final Command fragment : fragments) {

			writeToTransport(fragment.getBytes(), fragment.getBytes().length);
		}
	}

	/**
	 * Empty arrays are skipped. Exceptions are logged and not rethrown, so callers get no signal
	 * that a write failed.
	 */
	private void writeToTransport(final byte[] bytes, final int len) {
		if (bytes.length > 0) {
			if (verbose && bytes.length < 1000) {
				Log.v(LOG_TAG, "Message To Terminal: " + bytes.length + " bytes");
			}
			try {
				transport.write(bytes, len);
			} catch (final Exception e) {
				Log.e(BOND_TAG, "IO Exception " + e.getMessage());
			}
		}
	}

	/*
	 * Connect Bluetooth
	 */
	public void connect(final BluetoothDevice device) {
		transport.connect(device);
	}

	
	/**
	 * The device argument is not used; the shared transport is disconnected.
	 */
	public void disconnect(final BluetoothDevice device) {
		transport.disconnect();
	}

	
	/**
	 * LISTENING lets the first all-zero status move the state to NOT_PRESENT and the next one
	 * report onReady.
	 */
	public void startListening() {
		this.setCardState(CardState.LISTENING);
		this.sendPackets(Command.START_LISTENING);
	}

	
	public void requestPinStatus() {
		this.sendPackets(Command.REQUEST_PIN_STATUS);
	}

	
	public void requestReady() {
		this.sendPackets(Command.REQUEST_READY);
	}

	
	public void sendData(byte[] data) {
		// STEP_IMPORT is the only case where a 0x9F25 status reports onTransactionTerminated.
		this.setStep(STEP_IMPORT);
		final Command cmd = Command.raw(data);
		this.sendPackets(cmd);
	}

	
	public void sendTransaction(final CardInfo info) {
		final Command command = Command.fromCardInfo(info);
		this.sendPackets(command);
	}

	
	public void requestCardStatus() {
		this.sendPackets(Command.REQUEST_CARD_STATUS);
	}


	/*
	 * Event Callback
	 */

	protected void setPendingCommandText(final String s) {
		this.pendingCommandText = s;
		// No handler checks STEP_KEY_SELECT, so later replies are routed by template.
		this.setStep(STEP_KEY_SELECT);
	}

	protected void connectDevice(final BluetoothDevice device) {
		this.connect(device);

	}

	protected void setStep(final int step) {
		this.step = step;
	}

	/**
	 * STEP_SELECT is set after the write. A transaction that was aborted before the card arrived
	 * sends nothing.
	 */
	private void sendAuthorisation() {
		// Only send while the transaction is still active
		if(!this.transactionActive){ return; }
		final Command command = Command.authorisation(amount, currencyCode, 0,
				this.transactionType);
		this.sendPackets(command);
		this.setStep(STEP_SELECT);
	}

	/**
	 * Runs for every parsed template before the tag switch. A 0xE0 message with status 00 00
	 * reaches handleCardRemoval here and again in handleResponseDataTemplate. From LISTENING, the
	 * first call moves the state to NOT_PRESENT and the second then reports onReady.
	 */
	private void handleStatusTag(final TerminalMessageTemplate responseTemplate) {
		final HashMap<String, ArrayList<Tlv>> index = responseTemplate
				.getTlvIndex();
		// Response data template (0xE0) carrying the card/unit status tag
		if (responseTemplate.getTemplateTag() == -32) {
			if (index.containsKey("48")) {
				final Tlv statusTag = index.get("48").get(0);

				if (verbose) {
					Log.v(LOG_TAG,
							"TAG48: " + ByteCodec.toHex(statusTag.getValue()));
				}
				// Both values are signed bytes, so only the zero comparison matters here.
				final int cardStatus = statusTag.getValue()[0];
				final int unitStatus = statusTag.getValue()[1];

				if (cardStatus == 0x00 && unitStatus == 0x00) {
					this.handleCardRemoval();
				}
			}
		}
	}

	/**
	 * When neither fallback branch applies: LISTENING moves to NOT_PRESENT, NOT_PRESENT reports
	 * onReady, PRESENT goes to onCardRemoved, and IDLE does nothing.
	 */
	private void handleCardRemoval() {
		// If chip failed and magstripe fallback in progress - ignore removal
		// event
		if ((this.transactionType == TransactionFlags.NONE || this.transactionType == TransactionFlags.ALTERNATE)
				&& (this.magstripeFallback || this.fallbackPending)) {
			this.pinEntered = false;
			this.setCardState(CardState.NOT_PRESENT);
		} else {
			if (this.cardState == CardState.LISTENING) {
				this.setCardState(CardState.NOT_PRESENT);
			} else if (this.cardState == CardState.NOT_PRESENT) {
				this.cardListener.onReady();
			} else if (this.cardState == CardState.PRESENT) {
				this.onCardRemoved();
			}
		}
	}
	

	/**
	 * When the terminal is connected, abortTransaction already clears transactionActive. The last
	 * line also covers the not-connected early return.
	 */
	void onCardRemoved() {
		if (verbose) {
			Log.v(LOG_TAG, "CARD REMOVED!!!");
		}

		this.pinEntered = false;
		this.setCardState(CardState.NOT_PRESENT);
		if (this.transactionActive) {
			this.abortTransaction();
			this.cardListener.onTransactionCancelled(true);
		} else {
			this.cardListener.onCardRemoved();
		}
		this.transactionActive = false;

	}

	/**
	 * Byte value 1 here is the same value as RESULT_LAST_ATTEMPT.
	 */
	private boolean hasPinLastAttempt(
			final HashMap<String, ArrayList<Tlv>> index) {
		boolean isLastPinAttempt = false;
		if (index.containsKey("DFA102")
				&& index.get("DFA102").get(0).getValue()[0] == 1) {
			isLastPinAttempt = true;
			if (verbose) {
				Log.v(LOG_TAG, "****PIN LAST ATTEMP****");
			}
		}
		return isLastPinAttempt;
	}

	/**
	 * Only the first byte of DFA205 is checked; 0x1B aborts an active transaction and reports a
	 * cancel that was not caused by removal.
	 */
	private void handleCardError(final HashMap<String, ArrayList<Tlv>> index) {
		if (index.containsKey("DFA205")) {
			if (index.get("DFA205").get(0).getValue()[0] == 0x1B) {
				// Abort the active transaction
				if (this.transactionActive) {
					this.abortTransaction();
					this.cardListener.onTransactionCancelled(false);
				}
			}
		}
	}

	private void handleCommandDataTemplate(
			final HashMap<String, ArrayList<Tlv>> index) {
		if (verbose) {
			Log.v(LOG_TAG, "Handling Command Data Template");
		}
	}

	/**
	 * Tag groups are checked in sequence within one message. A DFAE01 status returns early, so
	 * battery, firmware, config, error and card-status tags in the same message are skipped.
	 */
	private void handleResponseDataTemplate(
			final HashMap<String, ArrayList<Tlv>> index, final byte[] rawBody) {
		if (verbose) {
			Log.v(LOG_TAG, "Handling Response Data Template");
		}
		// Each DFA304 either selects the next queued file or, when the queue is empty, reports
		// onTerminalUpdated.
		if (index.containsKey("DFA304")) {
            if (hasPendingFiles()) {
				this.selectPendingUpdate();
			} else {
				callback.onTerminalUpdated();
			}
		}

		// P2PE status
		if (index.containsKey("DFAE01")) {
			final byte p2peCode = index.get("DFAE01").get(0)
					.getValue()[0];

			// The code is a signed byte, so -127 to -123 are 0x81 to 0x85. Unlisted codes produce
			// no callback but still return early.
			switch (p2peCode) {
			case 0:
				callback.onStateChanged(ReaderState.UNINITIALIZED);
				break;
			case 1:
				callback.onStateChanged(ReaderState.INITIALIZED);
				break;
			case 2:
				callback.onStateChanged(ReaderState.PIN_READY);
				break;
			case 4:
				callback.onStateChanged(ReaderState.SRED_READY);
				break;
			case 6:
				callback.onStateChanged(ReaderState.PIN_SRED_READY);
				break;

			// Error Codes
			case -127:
				callback.onKeyLoadError(KeyLoadError.ROOT_CERTIFICATE_ERROR);
				break;
			case -126:
				callback.onKeyLoadError(KeyLoadError.PRODUCT_CERTIFICATE_ERROR);
				break;
			case -125:
				callback.onKeyLoadError(KeyLoadError.TERMINAL_CERTIFICATE_ERROR);
				break;
			case -124:
				callback.onKeyLoadError(KeyLoadError.KEY_SIGNING_KEY_ERROR);
				break;
			case -123:
				callback.onKeyLoadError(KeyLoadError.INTERNAL_ERROR);
				break;
			}
			return;
		}
		// Battery status
		if (index.containsKey("DFA209")) {
			final byte batteryCode = index.get("DFA209").get(0)
					.getValue()[0];
			// CHARGING is both a real mapping and the default for codes not listed; -1 is byte
			// 0xFF.
			BatteryState batteryStatus = BatteryState.CHARGING;
			switch (batteryCode) {
			case -1:
				batteryStatus = BatteryState.BATTERY_LOW;
				break;
			case 0:
				batteryStatus = BatteryState.ON_BATTERY;
				break;
			case 1:
				batteryStatus = BatteryState.CHARGING;
				break;
			case 2:
				batteryStatus = BatteryState.CHARGED_CONNECTED_TO_POWER;
				break;
			}
			byte powerLevel = -1;
			// A missing DFA20A throws inside the try and leaves the level at -1.
			try {
				powerLevel = index.get("DFA20A").get(0)
						.getValue()[0];
			} catch (final Exception e) {
				powerLevel = -1;
			}
			callback.onPowerEvent(batteryStatus, powerLevel);
		}

		// Hardware serial with boot and firmware versions
		if (index.containsKey("9F1E")) {
			// Requires tag EF with at least two entries: the first holds firmware tags and the
			// second holds boot tags. Each is reported as its DF0D text, then "-", then its DF7F
			// text, so "1.2" and "5" become "1.2-5". A missing tag throws out of the handler.
			final byte[] hardware = index.get("9F1E").get(0)
					.getValue();
			final byte[] firmware = index.get("EF").get(0)
					.getValue();
			final HashMap<String, ArrayList<Tlv>> bootTlvs = Tlv
					.indexByTag(index.get("EF").get(1)
							.getValue());
			final HashMap<String, ArrayList<Tlv>> firmwareTlvs = Tlv
					.indexByTag(firmware);
			final String hardwareString = new String(hardware);
			String boot = new String(bootTlvs.get("DF0D").get(0)
					.getValue());
			final String bootBuild = new String(bootTlvs.get(
					"DF7F").get(0).getValue());
			boot = boot + "-" + bootBuild;
			String firm = new String(firmwareTlvs.get("DF0D").get(0)
					.getValue());
			final String firmBuild = new String(firmwareTlvs.get(
					"DF7F").get(0).getValue());
			firm = firm + "-" + firmBuild;
			callback.onFirmwareInfo(hardwareString, boot, firm);
		}
		if (index.containsKey("ED")) {
			final ArrayList<ApiParameter> params = new ArrayList<ApiParameter>();
			// Each ED entry gives one name and version pair from its DF0D and DF7F tags.
			for (final Tlv tlv : index.get("ED")) {
				final HashMap<String, ArrayList<Tlv>> data = Tlv.indexByTag(tlv
						.getValue());
				final String name = new String(data.get("DF0D")
						.get(0).getValue());
				final String version = new String(data.get("DF7F")
						.get(0).getValue());
				params.add(new ApiParameter(name, version));
			}
			callback.onConfigVersions(params);
		}

		this.handleCardError(index);

		if (index.containsKey("48")) {

			final Tlv statusTag = index.get("48").get(0);

			if (verbose) {
				Log.v(LOG_TAG,
						"TAG48: " + ByteCodec.toHex(statusTag.getValue()));
			}
			final int cardStatus = statusTag.getValue()[0];
			final int unitStatus = statusTag.getValue()[1];

			// Status 3 is acted on once per insertion: PRESENT blocks repeats, the chip failure
			// count resets, and the authorisation is sent only if a transaction is active.
			if (cardStatus == 3 && this.cardState != CardState.PRESENT) {
				if (verbose) {
					Log.v(LOG_TAG, "Message From Terminal: Card inserted.");
				}
				this.setCardState(CardState.PRESENT);
				this.cardListener.onCardInserted();
				this.failedChipAttempts = 0;
				this.sendAuthorisation();
			}

			// The first and second chip-less insertions set fallbackPending and report
			// onChipBroken(false); the third sets magstripeFallback and reports
			// onChipBroken(true). PRESENT keeps a repeated status from the same insertion from
			// being counted twice.
			if (cardStatus == 1 && this.cardState != CardState.PRESENT) {
				if (verbose) {
					Log.v(LOG_TAG,
							"No EMV Chip! Try again and make sure the card inserted correctly.");
				}
				this.setCardState(CardState.PRESENT);
				this.failedChipAttempts++;
				this.magstripeFallback = false;
				this.fallbackPending = false;
				if (this.failedChipAttempts >= 3) {
					if (verbose) {
						Log.v(LOG_TAG, "No EMV Chip! Try Magstripe now!");
					}
					this.magstripeFallback = true;
				}else{
					this.fallbackPending = true;
				}
				this.cardListener.onChipBroken(this.magstripeFallback);
			}

			// Bit 0 of the unit status marks a swipe; it is ignored while a card is inserted.
			if ((unitStatus & 0x01) == 1) {
				if (this.cardState == CardState.PRESENT) {
					return;
				}
				if (verbose) {
					Log.v(LOG_TAG, "Message From Terminal: Card swiped.");
				}
				byte[] cardData = null;
				boolean isLuhnValid = false;
				// 5F22 is preferred. With DFAE22 instead, the presence of DFAE02 makes the whole
				// template body go to the listener rather than the track bytes. With neither tag,
				// the swipe is reported as invalid.
				if (index.containsKey("5F22")) {
					cardData = index.get("5F22").get(0).getValue();
				} else if (index.containsKey("DFAE22")) {
					cardData = index.get("DFAE22").get(0)
							.getValue();
					if (index.containsKey("DFAE02")) {
						isLuhnValid = true;
					}
				} else {
					this.cardListener.onInvalidCard();
					return;
				}
				this.transactionActive = false;
				this.pinEntered = false;

				final String track = new String(cardData);
				// The checked character sits five places after '='. With '=' at index 16 it is
				// index 21. A track without '=' gives -1 + 5 = 4, which fails the range test.
				final int digit = track.indexOf("=") + 5;
				if (digit < 6 || digit >= track.length()) {
					this.cardListener.onInvalidCard();
					return;
				}
				final String code = track.substring(digit, digit + 1);
				boolean isFallback = this.magstripeFallback;
				// A code other than 2 or 6 always allows the swipe and reports it as not a
				// fallback, so code 1 yields (raw, true, false). With 2 or 6, both flags come from
				// earlier chip failures: (raw, false, false) when no fallback is pending.
				if (!code.equals("2") && !code.equals("6")) {
					this.magstripeFallback = true;
					isFallback = false;
				}
				if (verbose) {
					if (!this.magstripeFallback) {
						Log.v(LOG_TAG, "Message From Terminal: Swiped not allowed.");
					}
				}
				final byte[] raw = isLuhnValid ? rawBody : cardData;
				this.cardListener.onCardSwiped(raw, this.magstripeFallback, isFallback);
				// Every accepted swipe clears chip-fallback tracking for the next card.
				this.failedChipAttempts = 0;
				this.magstripeFallback = false;
				this.fallbackPending = false;
			}

			// This second removal check runs for both 0xE0 and 0xE1 messages; for 0xE0,
			// handleStatusTag has already run it once.
			if (cardStatus == 0 && unitStatus == 0) {
				this.handleCardRemoval();
			}
		}

	}

	/**
	 * Pairs the i-th 9F06 entry with the i-th 50 entry, so the label list needs at least as many
	 * entries as the AID list. AIDs are passed as hex text.
	 */
	private void handleDecisionTemplate(
			final HashMap<String, ArrayList<Tlv>> index) {
		if (verbose) {
			Log.v(LOG_TAG, "Handling Decision Required Template");
		}
		if (index.containsKey("9F06")) {
			final ArrayList<Tlv> aid = index.get("9F06");
			final ArrayList<Tlv> label = index.get("50");
			final CardInfo[] slots = new CardInfo[aid.size()];
			for (int i = 0; i < index.get("9F06").size(); i++) {
				slots[i] = new CardInfo();
				slots[i].setAid(ByteCodec.toHex(aid.get(i).getValue()));
				slots[i].setLabel(new String(label.get(i).getValue()));
			}
			this.cardListener.onDecisionRequired(slots);
		}
	}

	private void handleApprovedTemplate(
			final HashMap<String, ArrayList<Tlv>> index, final byte[] rawBody) {
		if (verbose) {
			Log.v(LOG_TAG, "Handling Transaction Approved Template");
		}
		this.cardListener.onTransactionApproved(rawBody, this.getTerminalId(index));
		this.transactionActive = false;
	}

	/**
	 * Returns null when 9F1C is absent.
	 */
	private String getTerminalId(final HashMap<String, ArrayList<Tlv>> index) {
		if (index.containsKey("9F1C")) {
			final Tlv data = index.get("9F1C")
					.get(0);
			return new String(data.getValue());
		}
		return null;
	}

	private void handleOnlineAuthTemplate(
			final HashMap<String, ArrayList<Tlv>> index, final byte[] rawBody) {
		if (verbose) {
			Log.v(LOG_TAG, "Handling Online Authorisation Required Template");
		}
		this.cardListener.onOnlineAuthorisationRequired(rawBody,
				this.isOnlineAllowed(index), this.getTerminalId(index));
	}

	private void handleDeclinedTemplate(
			final HashMap<String, ArrayList<Tlv>> index, final byte[] rawBody) {
		if (verbose) {
			Log.v(LOG_TAG, "Handling Transaction Declined Template");
		}
		// Only NONE reports a decline as a decline. Other transaction types go through the
		// online-auth callback.
		if (this.transactionType == TransactionFlags.NONE) {
			this.cardListener.onTransactionDeclined(rawBody, this.getTerminalId(index));
		} else {
			this.cardListener.onOnlineAuthorisationRequired(rawBody,
					this.isOnlineAllowed(index), this.getTerminalId(index));
		}
		this.transactionActive = false;
	}

	/**
	 * Online is allowed by default. DF28 values 1, 2 or 4 turn it off, and an empty DF28 value
	 * throws inside the try, leaving it allowed.
	 */
	private boolean isOnlineAllowed(final HashMap<String, ArrayList<Tlv>> index) {
		boolean isOnline = true;
		if (index.containsKey("DF28")) {
			try {
				final byte offlineType = index.get("DF28").get(0)
						.getValue()[0];
				if (offlineType == 1
						|| offlineType == 2
						|| offlineType == 4) {
					isOnline = false;
				}
			} catch (final Exception e) {
				if (verbose) {
				}
			}
		}
		return isOnline;
	}

	/**
	 * Step-based routing comes first, so during key reads or DUKPT selection the tag 84 path is
	 * never checked. A confirmed path that is not queued is ignored.
	 */
	private void handleFileMessage(final HashMap<String, ArrayList<Tlv>> index) {
		if (this.step == STEP_KEY_READ) {
			this.handleKeyFileSize(index);
		} else if (this.step == STEP_DUKPT_SELECT) {
			this.handleDukptSelectResponse(index);
		} else if (index.containsKey("84")) {
			final Tlv file = index.get("84").get(0);
			final String path = new String(file.getValue());
			if (this.pendingFiles.containsKey(path)) {
				callback.onUploadStarted(updateSize);
				this.writeFile(path);
			}
		}
	}

	private void handleStatusChangedTemplate(
			final HashMap<String, ArrayList<Tlv>> index, final byte[] rawBody) {
		if (verbose) {
			Log.v(LOG_TAG, "Handling Terminal Status Changed Template");
		}

		// A C3 value of 1 with the exact C4 text "Device powered on" resets step and card state to
		// idle and asks for a ready reply.
		if (index.containsKey("C3")
				&& index.get("C3").get(0).getValue()[0] == 0x01) {

			byte[] statusBody = null;
			try {
				statusBody = index.get("C4").get(0).getValue();
			} catch (final Exception e) {
			}
			if (statusBody != null && "Device powered on".equals(new String(statusBody))) {
				this.setStep(STEP_IDLE);
				this.setCardState(CardState.IDLE);
				this.requestReady();
			}
		}
		// -1 means no DFA101 in this message. noPin stops a last-attempt notice from triggering
		// onPinIncorrect right after onWaitingForPin in the same message.
		byte pinDigits = -1;
        boolean noPin = false;
		if (index.containsKey("DFA101")) {
            this.magstripeFallback = false;
            this.fallbackPending = false;
			pinDigits = index.get("DFA101").get(0).getValue()[0];
			if (verbose) {
				Log.v(LOG_TAG, "PIN Digits: " + pinDigits);
			}
			// Once any digit count above zero arrives, pinEntered stays set until a PIN result, a
			// removal or a swipe clears it, so onWaitingForPin is sent only while no digit has
			// been entered.
			if (pinDigits > 0) {
				this.pinEntered = true;
			}
            if (!this.pinEntered) {
                noPin = true;
                this.cardListener.onWaitingForPin(pinDigits, this.hasPinLastAttempt(index));
				// STEP_READ lets a later 0x9F41 status abort and cancel the transaction.
				this.setStep(STEP_READ);
            }
        }
		if (index.containsKey("DFA102")) {
            this.magstripeFallback = false;
            this.fallbackPending = false;
			final int pinstatus = index.get("DFA102").get(0).getValue()[0];
			if (pinstatus == RESULT_OK) {
				if (verbose) {
					Log.v(LOG_TAG, "****PIN OK****");
				}
				this.clearPinEntered();
                lastPinAttempt = false;
				this.cardListener.onPinVerified();

			} else if (pinstatus == RESULT_INCORRECT) {
				if (verbose) {
					Log.v(LOG_TAG, "****INCORRECT PIN****");
				}
				this.clearPinEntered();

                if (lastPinAttempt) {
					// Last pin attempt failed - abort
					lastPinAttempt = false;
					this.cardListener.onCardBlocked();
				} else {
					// Report the failure later unless a last-attempt notice comes first
					this.startPinTimer();
				}

			} else if (pinstatus == RESULT_LAST_ATTEMPT) {
                lastPinAttempt = true;
				if (verbose) {
					Log.v(LOG_TAG, "****PIN LAST ATTEMPT****");
				}
				// Example: an incorrect result starts the two-second timer, then a later message
				// carrying only the last-attempt status reports onPinIncorrect(true) and sets
				// pinTimeoutPending. When the timer fires, it sees the flag, skips its own report
				// and clears the flag.
				if ((pinDigits == 0 || !this.pinEntered) && !noPin) {
					this.pinTimeoutPending = true;
					this.cardListener.onPinIncorrect(true);
				}

			}
		}
	}
	
	/**
	 * Each call creates a new daemon Timer that fires once after 2000 ms, so the listener is
	 * called from the timer's thread.
	 */
	void startPinTimer(){
		
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				if(!BondTerminal.this.pinTimeoutPending){
					BondTerminal.this.cardListener.onPinIncorrect(false);
				}
				BondTerminal.this.pinTimeoutPending = false;
			}
		};
		this.pinTimer = new Timer(true);
		this.pinTimer.schedule(task, 2000L);
	}
	
	void clearPinEntered(){
		this.pinEntered = false;
	}

	/**
	 * Splits a buffer of back-to-back frames: a frame's length is the byte at offset + 2 plus 4. A
	 * frame whose third byte is 3 spans 7 bytes. Each frame is handled before the next one is cut.
	 */
	protected void parseTlvs(byte[] data) {
		int offset = 0;
		while (offset < data.length) {
			byte secondByte = data[offset + 2];
			final int end = offset + (secondByte & 0xFF) + 4;
			this.handleIncomingMessage(new MessageFrame(Arrays.copyOfRange(data, offset, end)));
			offset = end;
		}
		for (int i = 0; i < data.length; i++) {
		}
	}



	protected void handleIncomingMessage(final MessageFrame messageFrame) {
        if (verbose) {
            final byte[] frameBytes = messageFrame.getBytes();
            Log.v(LOG_TAG,
                    "Message From Terminal: "
                            + (frameBytes == null ? 0 : frameBytes.length) + " bytes");
        }
        ApduResponse apduResponse = null;

        // Frames with flag bit 0 set only add to the buffer and return; the reply is processed
        // when the final frame arrives.
        if ((messageFrame.getFlags() & 0x01) == 0x01) {
            if (!this.chainedInProgress) {
                if (verbose) {
                    Log.v(LOG_TAG, "Handling chained message! - First packet");
                }
                this.chainedBuffer = messageFrame.getPayload();
            } else {
                if (verbose) {
                    Log.v(LOG_TAG, "Handling chained message!");
                }
                this.chainedBuffer = ByteCodec.concat(this.chainedBuffer,
                        messageFrame.getPayload());
            }
            this.chainedInProgress = true;
            return;
        } else {
            if (this.chainedInProgress) {
                if (verbose) {
                    Log.v(LOG_TAG, "Handling chained message! - Last packet.");
                }
                this.chainedBuffer = ByteCodec.concat(this.chainedBuffer,
                        messageFrame.getPayload());
                this.chainedInProgress = false;
                apduResponse = new ApduResponse(this.chainedBuffer);
            } else {
                this.chainedInProgress = false;
                apduResponse = messageFrame.toApdu();
            }
        }

        // A null data array throws inside the try and counts as length 0, which sends the reply
        // down the status-word path.
        int dataLength = 0;
        try {
            dataLength = apduResponse.getData().length;
        } catch (final Exception e) {
            dataLength = 0;
        }

        if (dataLength > 0) {
            // During key reads and DUKPT imports, reply data is raw file content or an
            // acknowledgement, not a template, so it skips parsing.
            if (this.step == STEP_KEY_WRITE) {
                this.appendKeyData(apduResponse.getData());

            } else if (this.step == STEP_DUKPT_IMPORT) {
                this.handleKeyImportResponse(apduResponse.getData());
            } else {
                final TerminalMessageTemplate responseTemplate = TerminalMessageTemplate
                        .parse(apduResponse.getData());
                if (verbose) {
                    Log.v(LOG_TAG,
                            "Message From Terminal: TAG: "
                                    + responseTemplate.getTemplateTagHex());
                }
                final HashMap<String, ArrayList<Tlv>> index = responseTemplate
                        .getTlvIndex();

                this.handleStatusTag(responseTemplate);
                final int tag = responseTemplate.getTemplateTag();

                // Template tags 0xE0 to 0xE6 and 0x6F
                switch (tag) {
                    case -32:
                    case -31:
                        this.handleResponseDataTemplate(index, responseTemplate.getBody());
                        break;
                    case -30:
                        this.handleDecisionTemplate(index);
                        break;
                    case -29:
                        this.handleApprovedTemplate(index, responseTemplate.getBody());
                        break;
                    case -28:
                        this.handleOnlineAuthTemplate(index, responseTemplate.getBody());
                        break;
                    case -27:
                        this.handleDeclinedTemplate(index, responseTemplate.getBody());
                        break;
                    case -26:
                        this.handleStatusChangedTemplate(index, responseTemplate.getBody());
                        break;
                    case 111:
                        this.handleFileMessage(index);
                        break;

                }
            }
        } else {
            // With no data, the status word drives the outcome, and the meaning of SW2 depends on
            // the current step.
            if (this.step == STEP_DUKPT_IMPORT) {
                if (apduResponse.getSw12() == 0x9000) {
                    this.handleKeyImportResponse(apduResponse.getData());
                }
            } else if (this.step == STEP_P2PE_INIT) {
                if (apduResponse.getSw12() == 0x9000) {
                    this.readP2peKeys();
                } else {
                    // SW2 codes not listed produce no callback.
                    switch (apduResponse.getSw2()) {
                        case 0xE0:
                            callback.onRsaCertError(RsaCertError.SYSTEM_CERT_MISSING);
                            break;
                        case 0xE1:
                            callback.onRsaCertError(RsaCertError.FAILED_TO_GENERATE_RSA_KEY);
                            break;
                        case 0xE2:
                            callback.onRsaCertError(RsaCertError.FAILED_TO_LOAD_RSA_KEY);
                            break;
                        case 0xE3:
                            callback.onRsaCertError(RsaCertError.FAILED_TO_CREATE_RSA_CERT);
                            break;
                        case 0xE4:
                            callback.onRsaCertError(RsaCertError.FAILED_TO_PREPARE_OUTPUT_FILES);
                            break;
                        case 0xE5:
                            callback.onRsaCertError(RsaCertError.INTERNAL_ERROR);
                            break;
                    }
                }

            } else if (this.step == STEP_P2PE_STATUS) {
                if (apduResponse.getSw12() == 0x9000) {
                    this.callback.onReady();
                } else {
                    // This uses the same code range as the P2PE_INIT branch, but it maps to
                    // HsmError through onHsmError.
                    switch (apduResponse.getSw2()) {
                        case 0xE0:
                            callback.onHsmError(HsmError.HSM_CERT_MISSING);
                            break;
                        case 0xE1:
                            callback.onHsmError(HsmError.FAILED_TO_VALIDATE_HSM_CRT);
                            break;
                        case 0xE2:
                            callback.onHsmError(HsmError.FAILED_TO_LOAD_RSA_KEY);
                            break;
                        case 0xE3:
                            callback.onHsmError(HsmError.FAILED_TO_VALIDATE_TRANSPORT_KEY);
                            break;
                        case 0xE4:
                            callback.onHsmError(HsmError.FAILED_TO_INSTALL_DUKPT_KEY);
                            break;
                        case 0xE5:
                            callback.onHsmError(HsmError.FAILED_TO_INSTALL_DUKPT_KSN);
                            break;
                        case 0xE6:
                            callback.onHsmError(HsmError.INTERNAL_ERROR);
                            break;
                    }
                }
            } else if (apduResponse.getSw1() == 0x9F) {
                if (apduResponse.getSw2() == 0x28) {
                    // Chip card failed, try magstripe
                    this.magstripeFallback = true;
                    this.cardListener.onChipBroken(this.magstripeFallback);
                } else if (apduResponse.getSw2() == 0x25) {
                    // STEP_IMPORT is set only by sendData, so 0x25 means terminated there and
                    // failure everywhere else.
                    if (this.step == STEP_IMPORT) {
                        this.cardListener.onTransactionTerminated();
                    } else {
                        this.magstripeFallback = false;
                        this.cardListener.onInvalidCard();
                    }

                } else if (apduResponse.getSw2() == 0x26) {
                    this.magstripeFallback = false;
                    this.cardListener.onTransactionDeclined(null, null);
                } else if (apduResponse.getSw2() == 0x41 && this.step == STEP_READ) {
                    this.abortTransaction();
					this.cardListener.onTransactionCancelled(false);
                }
            }
        }
    }




}
