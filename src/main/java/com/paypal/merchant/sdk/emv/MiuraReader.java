/*
 * Connects a Bluetooth card terminal driver (BondTerminal) to the SDK's CardReaderCallback
 * observers through a singleton that is created on first use. The private constructor registers
 * two listeners on the driver and starts a shared timer that asks for the battery level every five
 * seconds. ReaderListener turns connection, firmware and power events into observer calls, and
 * CardEventListener turns card, PIN and transaction events into PPError events or a card read.
 * Card data for observers is wrapped by buildCreditCard into a JSON payload inside a
 * SecureCreditCardImpl, using the serial and version stored from the last firmware report. Callers
 * add observers, connect to a device, then start or stop a transaction against the active invoice.
 */
package com.paypal.merchant.sdk.emv;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.core.CardReaderCallback;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.core.SecureCreditCardImpl;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.currency.StringUtils;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.bond.protocol.ApiParameter;
import com.paypal.merchant.sdk.bond.protocol.BondTerminal;
import com.paypal.merchant.sdk.bond.protocol.CardInfo;
import com.paypal.merchant.sdk.bond.protocol.TlvRecord;
import com.paypal.merchant.sdk.bond.protocol.TransactionRequest;
import com.paypal.merchant.sdk.bond.listener.MiuraDataListener;
import com.paypal.merchant.sdk.bond.listener.MiuraEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class MiuraReader {
	/**
	 * Methods log under this tag, and some append their own method name to it.
	 */
	private static final String TAG = "PPHSDK+MiuraReader";
	/**
	 * Gates every debug and verbose log call in this class; SdkLog.error calls are written
	 * regardless of it.
	 */
	private static boolean debugEnabled = true;
	/**
	 * Substring matched against paired device names in the constructor; String.contains makes the
	 * match case-sensitive.
	 */
	private static final String BRAND = "PayPal";
	/**
	 * Static lock shared by getInstance and addObserver; being reentrant, an observer called while
	 * it is held may call addObserver again without deadlock.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	/**
	 * Cleared by release, after which the next getInstance runs the constructor again.
	 */
	private static MiuraReader instance = null;
	/**
	 * Observers notified by both listeners; addObserver keeps nulls and duplicates out of it.
	 */
	private ArrayList<CardReaderCallback> observers;

	/**
	 * Set once in the constructor from the driver's own getInstance.
	 */
	private BondTerminal bondDriver = null;
	private ReaderListener readerListener;
	/**
	 * Filled by onFirmwareInfo and cleared on every onConnected; onCardSwiped passes this serial
	 * to buildCreditCard.
	 */
	private String terminalSerial = null;
	/**
	 * Read by buildCreditCard as the batch field; null until a firmware report arrives after the
	 * latest connection.
	 */
	private String terminalVersion = null;
	/**
	 * Set once the 11 to 20 warning has been sent, so repeated polls in that band stay quiet;
	 * cleared only when a report above 20 arrives.
	 */
	private boolean batteryWarned = false;
	/**
	 * Same one-shot rule as batteryWarned, for levels of 10 or below.
	 */
	private boolean batteryCritical = false;
	/**
	 * One-shot flag set by requestBatteryLevel; the next onPowerEvent reports unconditionally and
	 * clears it.
	 */
	private boolean batteryRequested = false;

	/**
	 * Static, so only one polling timer exists across instances; startPolling builds it only while
	 * the field is null.
	 */
	private static Timer timer;
	private static PollTask pollTask;

	/**
	 * Creates the reader on the first call under the static lock, so concurrent first callers
	 * share one instance. If construction throws, the exception is logged and swallowed, instance
	 * stays null and null is returned.
	 */
	public static MiuraReader getInstance() {
		lock.lock();
		try {
			if (instance == null) {
				if (debugEnabled) {
					SdkLog.debug(TAG, "Miura reader doesn't exist, creating now");
				}
				instance = new MiuraReader();
			}
		} catch (Exception e) {
			SdkLog.error(TAG, "Exception thrown trying to register an observer: " + e);
		} finally {
			lock.unlock();
		}

		return instance;
	}

	/**
	 * Listeners are wired first so driver events reach this reader; the bonded-device scan after
	 * them only logs, and polling starts last.
	 */
	private MiuraReader() {
		observers = new ArrayList<CardReaderCallback>();
		bondDriver = BondTerminal.getInstance(SDKCore.getContext());

		readerListener = new ReaderListener();
		bondDriver.setCallback(readerListener);

		// Register a card read listener
		MiuraDataListener listener = new CardEventListener();
		bondDriver.setCardListener(listener);

		// Check for paired Bluetooth devices
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();

		// If there are paired devices
		if (!pairedDevices.isEmpty()) {
			if (debugEnabled) {
				SdkLog.debug(TAG, "There are " +	pairedDevices.size() + " paired devices, looking for PayPal devices");
			}
			for (BluetoothDevice device : pairedDevices) {
				// Stop at the first paired device whose name contains the brand name; nothing is connected here
				String deviceName = device.getName();
				if (debugEnabled) {
					SdkLog.debug(TAG, "Found a paired device named: [" + deviceName + "]");
				}
				// BluetoothDevice.getName can return null, hence the null check before the
				// substring test.
				if (deviceName != null && deviceName.contains(BRAND)) {
					if (debugEnabled) {
						SdkLog.debug(TAG, "Trying to connect to suspected Bond device [" + deviceName + "]");
					}
					break;
				} else {
					// Logged once for each non-matching device, not once after the loop ends.
					if (debugEnabled) {
						SdkLog.debug(TAG, "Done scanning for possible Miura devices.");
					}
				}
			}
		} else {
			if (debugEnabled) {
				SdkLog.debug(TAG, "No paired devices");
			}
		}
		// Because timer is static and release leaves it alone, a reader built after release keeps
		// the timer already running.
		startPolling();
	}


	/**
	 * Schedules PollTask with no initial delay and a 5000 ms period, so the first battery check
	 * goes out at once and then every five seconds on the Timer's background thread.
	 */
	private void startPolling() {
		if (timer == null) {
			pollTask = new PollTask();
			timer = new Timer();
			timer.schedule(pollTask, 0, 5000L);
		}
	}

	/**
	 * The field is nulled because a cancelled Timer cannot schedule again, and startPolling only
	 * builds a new one when the field is null.
	 */
	private void stopPolling() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Drops the singleton reference so the next getInstance constructs a new reader; the driver
	 * connection and polling timer are left as they are.
	 */
	public void release() {
		// The list is kept empty, not dropped: the terminal's callbacks still go through it.
		observers.clear();
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Disconnects only when the singleton is live and the driver reports a connection; otherwise
	 * it only logs. Afterwards connectToTerminal can connect again, since it refuses while a
	 * connection exists.
	 */
	public void reset() {
			if ((instance != null) && (bondDriver != null)) {
				if (bondDriver.isConnected()) {
					if (debugEnabled) {
						SdkLog.debug(TAG + "MiuraReader.reset()", "Tearing down active connection to a Miura terminal.");
					}
					bondDriver.disconnect(null);
				} else {
					if (debugEnabled) {
						SdkLog.debug(TAG + "MiuraReader.reset()", "No active Miura terminal " +
								"connections to tear down.");
					}
				}
			}
	}

	/**
	 * Null observers are rejected before the lock is taken. A newly added observer is told the
	 * reader is connected straight away, without consulting isConnected.
	 */
	public void addObserver(CardReaderCallback observer) {
		if (observer == null) {
			SdkLog.error(TAG, "WTF? Somebody tried registering a null observer - ignore and bail.");
			return;
		}

		lock.lock();
		try {
			// contains compares with equals, so an observer equal to one already listed counts as
			// present.
			if (!observers.contains(observer)) {
				if (debugEnabled) {
					SdkLog.debug(TAG, "Adding observer to list");
				}
				observers.add(observer);
				// Report the reader as connected to the new observer whenever a Bond driver exists
				if (bondDriver == null) {
					SdkLog.error(TAG, "WTF? Tried to add an observer, but no underlying Miura device is present!");
				} else {
					observer.onReaderConnectionChanged(true, CardReaderCallback.ReaderType.MiuraEMVReader,	CardReaderCallback.ReaderFamily.ChipAndPinReader);
				}
			} else {
				SdkLog.error(TAG, "Was already present - not adding it");
				// On a reconnect the observer, which heard the terminal lost, hears it connected again.
				observer.onReaderConnectionChanged(true, CardReaderCallback.ReaderType.MiuraEMVReader, CardReaderCallback.ReaderFamily.ChipAndPinReader);
			}
		}	catch (Exception e) {
			SdkLog.error(TAG, "Exception thrown trying to register an observer: " + e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Precondition shared by startTransaction and stopTransaction: a driver must exist and report
	 * a live connection.
	 */
	private boolean isReaderReady() {
		if (bondDriver == null) {
			if (debugEnabled) {
				SdkLog.debug(TAG + "MiuraReader.bondPreFlightOK()", "pBond is null, bailing");
			}
			return false;
		}

		if (!bondDriver.isConnected()) {
			if (debugEnabled) {
				SdkLog.debug(TAG + "MiuraReader.bondPreFlightOK()", "pBond is not connected to a terminal, bailing");
			}
			return false;
		}

		return true;
	}

	/**
	 * Does nothing while a connection exists, so reset must disconnect first. connect gives no
	 * result here; connection events reach observers through ReaderListener.
	 */
	public void connectToTerminal(BluetoothDevice terminal) {
		if (bondDriver == null) {
			if (debugEnabled) {
				SdkLog.debug(TAG + "MiuraReader.connectToTerminal()", "pBond is null, bailing");
			}
			return;
		}
		if (bondDriver.isConnected()) {
			if (debugEnabled) {
				SdkLog.debug(TAG + "MiuraReader.connectToTerminal()", "pBond is already connected to a terminal - go to Settings, unpair and try again.");
			}
			return;
		}

		bondDriver.connect(terminal);
	}

	/**
	 * Reads the active invoice from the transaction manager, so an invoice must be active before
	 * this is called.
	 */
	public void startTransaction() {
		if (!isReaderReady()) {
			if (debugEnabled) {
				SdkLog.debug(TAG + "MiuraReader.startTransaction()", "Bond device not available, bailing");
			}
			return;
		}

		if (debugEnabled) {
			SdkLog.debug(TAG + "MiuraReader.startTransaction()", "Calling down to the Bond layer to start a xaction");
		}

		// The terminal is asked for the active invoice's total, in minor units of the merchant's
		// currency.
		Invoice invoice = PayPalHereSDK.getTransactionManager().getActiveInvoice();
		Currency currency = SDKCore.getMerchantCurrency();
		// movePointRight shifts by the currency's fraction digits and longValue drops whatever
		// stays after the point: 12.34 with 2 digits gives 1234, 12.345 also gives 1234, and 500
		// with 0 digits gives 500.
		long amount = invoice.getGrandTotal().movePointRight(currency.getDefaultFractionDigits()).longValue();
		// The request type is looked up from the currency's ISO 4217 numeric code, for example 826
		// for pound sterling.
		TransactionRequest transactionType = TransactionRequest.fromCode(currency.getNumericCode());

		bondDriver.startTransaction(true, amount, transactionType, 0);
	}

	/**
	 * Aborts whatever transaction the driver has running; with no ready reader it only logs.
	 */
	public void stopTransaction() {
		if (!isReaderReady()) {
			if (debugEnabled) {
				SdkLog.debug(TAG + "MiuraReader.stopTransaction()", "Bond device not available, bailing");
			}
			return;
		}
		if (debugEnabled) {
			SdkLog.debug(TAG + "MiuraReader.stopTransaction()", "Calling down to the Bond layer to stop/abort a xaction");
		}
		bondDriver.abortTransaction();
	}

	// The next battery report is passed to observers whatever its level
	public void requestBatteryLevel() {
		// The flag is set before the request goes out; a report from the poll timer that arrives
		// first will also consume it.
		batteryRequested = true;
		bondDriver.checkBatteryLevel();
	}

	/**
	 * Points the driver's event callback back at the listener made in the constructor, so
	 * connection, firmware and battery events reach observers again.
	 */
	public void registerReaderListener() {
		bondDriver.setCallback(readerListener);
	}

	/* periodically asks the terminal for its battery level */
	private class PollTask extends TimerTask {
		/**
		 * Runs on the Timer thread and only sends the request; replies come back through
		 * ReaderListener.
		 */
		@Override
		public void run() {
			if (bondDriver != null)
				bondDriver.checkBatteryLevel();
		}
	}

	/**
	 * Receives driver events; most only log, while connection, firmware and power events update
	 * fields or notify observers.
	 */
	private class ReaderListener implements MiuraEventListener {
		@Override
		public void onUploadProgress(long bytesSent) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "Update Progress from terminal..." + bytesSent);
			}
		}

		@Override
		public void onTerminalUpdated() {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "terminal update success");
			}
		}

		@Override
		public void onTerminalUpdateFailed() {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "terminal update failed");
			}
		}

		@Override
		public void onUploadStarted(long updateSize) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "Updating terminal...");
			}
		}

		@Override
		public void onTerminalInfo(ArrayList<TlvRecord> terminalInfo) {
			if (debugEnabled) {
				// Only the record count is logged; the records themselves are not kept.
				SdkLog.verboseLocal(TAG, "Got Keys: " + terminalInfo.size());
			}
		}

		@Override
		public void onConnected(String deviceName) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG,"Connected: " + deviceName);
			}
			for (CardReaderCallback observer : observers) {
				observer.onReaderConnectionChanged(true, CardReaderCallback.ReaderType.MiuraEMVReader,
						CardReaderCallback.ReaderFamily.ChipAndPinReader);
			}
			// Cleared so that a card built before the new terminal's firmware report carries no
			// values from a previous terminal.
			terminalSerial = null;
			terminalVersion = null;
			bondDriver.sendHeartbeat();
		}

		@Override
		public void onConnecting(String deviceName) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG,"Connecting: " + deviceName);
			}
		}

		@Override
		public void onErrorCode(int error) {
			// The code is only logged; observers are not told.
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG,"key pressed: " + error);
			}
		}

		@Override
		public void onFirmwareInfo(String serialNumber, String osVersion, String mpiVersion) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG,"Terminal software version received: serialNumber - " + serialNumber + " OSVersion - " + osVersion + ", MPIVersion - " + mpiVersion);
			}
			// Overwrites any earlier values; this serial is the one used for swiped cards.
			terminalSerial = serialNumber;
			// The stored version joins the two parts with a dash, for example OS version "1.2" and
			// MPI version "7" give "1.2-7". buildCreditCard sends this as "batch".
			terminalVersion = osVersion + "-" + mpiVersion;
		}

		@Override
		public void onConnectionFailed() {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "Connection Failed");
			}
			for (CardReaderCallback observer : observers) {
				observer.onReaderDetected(CardReaderCallback.ReaderType.MiuraEMVReader,	CardReaderCallback.ReaderFamily.ChipAndPinReader);
			}
		}

		@Override
		public void onConnectionLost() {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG,"Connection lost");
			}
			for (CardReaderCallback observer : observers) {
				observer.onReaderDetected(CardReaderCallback.ReaderType.MiuraEMVReader, CardReaderCallback.ReaderFamily.ChipAndPinReader);
			}
		}

		@Override
		public void onBatteryLevel(int batteryLevel) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "Battery low: " + batteryLevel);
			}
			PPError<CardReaderListener.CardReaderEvents> batteryEvent = new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.OnBattery, String.valueOf(batteryLevel));
			for (CardReaderCallback observer : observers) {
				observer.onError(batteryEvent);
			}
		}

		@Override
		public void onPowerEvent(BatteryState state, int batteryLevel) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "Terminal battery level response received: " + state + ", " + batteryLevel);
			}
			CardReaderListener.CardReaderEvents batteryState = CardReaderListener.CardReaderEvents.ChargingBattery;
			switch(state) {
				case CHARGED_CONNECTED_TO_POWER:
					batteryState = CardReaderListener.CardReaderEvents.ChargedBattery;
					break;
				case ON_BATTERY:
					batteryState = CardReaderListener.CardReaderEvents.OnBattery;
					break;
				case BATTERY_LOW:
					batteryState = CardReaderListener.CardReaderEvents.LowBattery;
					break;
			}
			// A requested report skips the thresholds and leaves both flags as they were.
			if (batteryRequested) {
				notifyBattery(batteryState, batteryLevel);
				batteryRequested = false; // only send once
			} else if (batteryLevel <= 20 && batteryLevel > 10) {
				if (!batteryWarned) {
					SdkLog.error(TAG, "Battery level between 10 - 20");
					notifyBattery(batteryState, batteryLevel);
				}
				batteryWarned = true;
			} else if (batteryLevel <= 10) {
				if (!batteryCritical) {
					SdkLog.error(TAG, "Battery level < 10");
					notifyBattery(batteryState, batteryLevel);
				}
				batteryCritical = true;
			} else {
				// clear battery critical and warning flags
				clearBatteryFlags();
			}
		}

		/**
		 * Sends the chosen state, with the level as message text, to every observer through
		 * onError.
		 */
		private void notifyBattery(CardReaderListener.CardReaderEvents batteryState, int batteryLevel) {
			PPError<CardReaderListener.CardReaderEvents> batteryEvent = new PPError<CardReaderListener.CardReaderEvents>(batteryState, String.valueOf(batteryLevel));
			for (CardReaderCallback observer : observers) {
				observer.onError(batteryEvent);
			}
		}

		/**
		 * Called only for levels above 20, so either alert can fire again after the battery
		 * recovers.
		 */
		public void clearBatteryFlags() {
			batteryCritical = false;
			batteryWarned = false;
		}

		/**
		 * Only logs the three values, printed under the OS and MPI version labels.
		 */
		void logBondInfo(String serial, String batch, String type)
		{
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "Bond reader serial number = [" + serial + "], "
						+ "OSVersion = [" + batch + "], "
						+ "and the MPIVersion = [" + type + "].");
			}
		}

		/**
		 * extras is not read; only the code is logged.
		 */
		private void logMessageCode(int messageCode, Bundle extras) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "Got a messageCode of " + messageCode);
			}
		}

		/**
		 * The configuration and P2PE status callbacks from here on only log; none change fields or
		 * reach observers.
		 */
		@Override
		public void onConfigVersions(ArrayList<ApiParameter> configVersions) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "Got a ConfigVersionResponse");
			}
		}

		@Override
		public void onStateChanged(ReaderState state) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "Got P2PEStatus: " + state);
			}
		}

		@Override
		public void onKeyLoadError(KeyLoadError error) {
			if (debugEnabled) {
				SdkLog.debugLocal(TAG, "P2PE Status response P2PEFailed");
			}
		}

		@Override
		public void onRsaCertError(RsaCertError error) {
			if (debugEnabled) {
				SdkLog.debugLocal(TAG, "P2PE Status response initP2PEFailed");
			}
		}

		@Override
		public void onReady() {
			if (debugEnabled) {
				SdkLog.debugLocal(TAG, "P2PE Status response importKeySuccessful");
			}
		}

		@Override
		public void onHsmError(HsmError error) {
			if (debugEnabled) {
				SdkLog.debugLocal(TAG, "P2PE Status response importKeyFailed " + error);
			}
		}
	}

	/**
	 * Translates card, PIN and transaction events into observer calls; most become a PPError
	 * carrying a CardReaderEvents value sent through onError, while swipes and online
	 * authorisation also deliver a card through onCardRead.
	 */
	private class CardEventListener implements MiuraDataListener {

		@Override
		public void onDecisionRequired(CardInfo[] cardInfo) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "decisionRequired");
			}
			// Each observer gets DecisionRequired first and then the card's applications.
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.DecisionRequired));
				observer.onReadersUpdated(cardInfo);
			}
		}

		@Override
		public void onWaitingForPin(int pinDigits, boolean lastAttempt) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "waitingForPIN");
			}
			// pinDigits and lastAttempt are not passed on; every observer gets NeedPin alone.
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.NeedPin));
			}
		}

		@Override
		public void onTransactionTerminated() {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "transactionTerminated");
			}
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.TransactionTerminated));
			}
		}
		
		@Override
		public void onChipBroken(boolean magstripeAllowed) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "broken chip card");
			}
			// magstripeAllowed is not passed on; observers see only CardChipBroken.
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.CardChipBroken));
			}
		}

		@Override
		public void onPinIncorrect(boolean lastAttempt) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "incorrectPIN");
			}

			// lastAttempt is not passed on; observers see only PinIncorrect.
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.PinIncorrect));
			}
		}

		@Override
		public void onPinVerified() {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "PINVerified()");
			}
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.PinVerified));
			}
		}

		@Override
		public void onPinBlocked() {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "PINIBlocked");
			}
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.PinBlocked));
			}
		}

		@Override
		public void onPinEntered(int pinDigits, boolean moreAttempts) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "PINEntered: " + pinDigits);
			}

			// moreAttempts chooses between PinEntered and PinEnteredLastChance.
			if (moreAttempts) {
				for (CardReaderCallback observer : observers) {
					observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.PinEntered));
				}
			} else {
				for (CardReaderCallback observer : observers) {
					observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.PinEnteredLastChance));
				}
			}
		}

		@Override
		public void onCardInserted() {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "cardInserted - Trying to start a xaction!");
			}
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.CardInserted));
			}
		}

		@Override
		public void onCardBlocked() {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "cardBlocked");
			}
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.CardBlocked));
			}
		}

		@Override
		public void onCardRemoved() {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "cardRemoved");
			}
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.CardRemoved));
			}
		}

		@Override
		public void onCardSwiped(byte[] cardData, boolean magstripeAllowed, boolean fallback) {
			String _swiped = magstripeAllowed ? "magstripe is allowed" : "magstripe is NOT allowed";
			String _fallback = fallback ? "this was a magstripe fallback" : "this was NOT a magstripe fallback";

			// Concatenating a byte array prints its type and identity hash, not its contents, so
			// the swipe bytes do not appear in this log.
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "cardSwiped: [" + _swiped + "], [" + _fallback + "], and swipe data = [" + cardData + "]");
			}
			// A swipe the terminal allows is handed on as the card read.
			SecureCreditCardImpl card = magstripeAllowed ? buildCreditCard(cardData, terminalSerial, true) : null;
			// With magstripe not allowed the card is null and observers get nothing for this
			// swipe.
			if (card != null) {
				for (CardReaderCallback observer : observers) {
					observer.onCardRead(card);
				}
			}
		}

		@Override
		public void onInvalidCard() {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "INVALID CARD");
			}
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.CardInvalid));
			}
		}

		@Override
		public void onTransactionDeclined(byte[] data, String terminalId) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "transactionDeclined");
			}
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.TransactionDeclined));
			}
		}

		@Override
		public void onOnlineAuthorisationRequired(byte[] cardData, boolean onlineAllowed, String terminalId) {
			if (debugEnabled) {
				String _sigrequired = onlineAllowed ? "Signature Required; " : "Signature Not Required; ";
				SdkLog.verboseLocal(TAG, "onlineAuthorisationRequired" + "emvData is [" + cardData + "]; " + _sigrequired + "Terminal ID: [" + terminalId + "]");
			}
			// Every observer hears OnlineAuthorizationRequired first; the card goes out in a
			// second pass only after all have.
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.OnlineAuthorizationRequired));
			}

			// terminalId goes in as the serial and onlineAllowed as signatureRequired.
			SecureCreditCardImpl card = buildCreditCard(cardData, terminalId, onlineAllowed);

			// A null card means buildCreditCard caught an exception; observers then have the event
			// but no card.
			if (card != null) {
				for (CardReaderCallback observer : observers) {
					observer.onCardRead(card);
				}
			} else {
				SdkLog.error(TAG, "Failed to create a PPCreditCard!");
			}
		}

		@Override
		public void onTransactionApproved(byte[] data, String terminalId) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "transactionApproved");
			}
			// data and terminalId are not passed on; observers see only TransactionApproved.
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.TransactionApproved));
			}
		}

		@Override
		public void onTransactionCancelled(boolean cardRemoved) {
			if (debugEnabled) {
				SdkLog.verboseLocal(TAG, "transactionCanceled");
			}
			// cardRemoved does not change the event sent.
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.TransactionCanceled));
			}
		}

		@Override
		public void onTransactionFailed(byte[] rawData) {
			if (debugEnabled){
				SdkLog.verboseLocal(TAG, "transactionFailed");
			}
			for (CardReaderCallback observer : observers) {
				observer.onError(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.TransactionFailed));
			}
		}

		@Override
		public void onReady() {
			if (debugEnabled){
				SdkLog.verboseLocal(TAG, "cardSwipeFailed");
			}
		}

	}



	/**
	 * Formats in the device's default time zone with milliseconds. Pattern letter Z gives an
	 * offset such as +0100 whose last two characters are the minutes, so inserting at length minus
	 * 2 gives +01:00. Any exception or error leaves the fixed placeholder text as the result.
	 */
	private static String formatTimestamp(Date timestamp)  {
		String formattedDate = "Does anybody really know what time it is?";
		try {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
			sdf.setTimeZone(TimeZone.getDefault());
			String formatted = sdf.format(timestamp);

			// put a colon into the zone offset (-0700 -> -07:00)
			StringBuffer sb = new StringBuffer(formatted);
			sb.insert(formatted.length()-2, ":");
			formattedDate = sb.toString();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		catch (Throwable t){
		}
		return formattedDate;
	}

	/**
	 * Builds a card from hex-encoded card bytes and terminal fields put into a JSON object, which
	 * becomes the builder's secure data. Returns null if any put or the build throws, so callers
	 * check for null. pinPresent and signaturePresent go in as the fixed strings true and false.
	 */
	private SecureCreditCardImpl buildCreditCard(byte[] cardData, String serialNumber, boolean signatureRequired) {
		String emv = StringUtils.toHexString(cardData);
		
		JSONObject json = new JSONObject();
		SecureCreditCardImpl pCard = null;
		SecureCreditCardImpl.Builder builder = new SecureCreditCardImpl.Builder();

		// The timestamp records when the card object is built, not when the terminal read the
		// card.
		Date now = new Date(System.currentTimeMillis());
		String timestamp = formatTimestamp(now);

		if (debugEnabled){
			SdkLog.verboseLocal(TAG,"Sending the following JSON tags: "
					+ "emv; "
					+ "serial" + " [" + serialNumber + "]; "
					+ "batch" + " [" + terminalVersion + "]; "
					+ "type" + " [" + "MIURA" + "]; "
					+ "pinPresent" + " [true]; "
					+ "signaturePresent" + " [" +	"false" + "]; "
					+ "datetime" + " [" + timestamp + "]");
		}
		try {
			json.put("emv", emv);
			// JSONObject.put with a null value removes the key, so a serial or version cleared by
			// onConnected leaves that field out of the payload.
			json.put("serial", serialNumber);
			json.put("batch", terminalVersion);
			json.put("type", "MIURA");
			json.put("pinPresent", "true");
			json.put("signaturePresent", "false");
			json.put("datetime", timestamp);

			pCard = builder.setSecureData(json).build();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return pCard;
	}

}
