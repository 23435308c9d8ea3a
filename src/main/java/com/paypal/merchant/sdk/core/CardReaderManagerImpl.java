/*
 * Bridges card readers to the app: reader and terminal events from the swipe reader, the Bluetooth
 * chip-and-PIN terminal and the software updater become EventMessage objects posted to the main
 * looper, and they fan out to registered CardReaderListeners or to status handlers.
 * connectToDevice records the handler and pending device, uses shared preferences to decide
 * whether the reader software version should be checked, and makes an EmvConnectionManager the
 * BondTerminal callback. ConnectionListener then reports ready or update-needed and saves the
 * check time. initiateSoftwareUpdate swaps in an EmvSoftwareUpdater whose callbacks become
 * progress messages, so it needs a prior connectToDevice. Payment decisions go from the reader to
 * listeners and back to the terminal through providePaymentDecision.
 */
package com.paypal.merchant.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.CardReaderManager;
import com.paypal.merchant.sdk.bond.protocol.BondTerminal;
import com.paypal.merchant.sdk.bond.protocol.CardInfo;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.ChipAndPinStatusUpdateHandler;
import com.paypal.merchant.sdk.domain.Constants;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.emv.ApiPayload;
import com.paypal.merchant.sdk.emv.EmvConnectionManager;
import com.paypal.merchant.sdk.emv.EmvSoftwareUpdater;
import com.paypal.merchant.sdk.emv.ReaderSoftware;
import com.paypal.merchant.sdk.emv.UpdateState;
import com.paypal.merchant.sdk.impl.data.ChipAndPinEventAdapter;
import com.paypal.merchant.sdk.reader.CreditCardReaders;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implementation class for the SDK manager.
 * This class delegates calls to the corresponding adapters.
 */
public class CardReaderManagerImpl implements CardReaderManager {

    private static final String TAG = "CardReaderManagerImpl";

    /**
     * Update types.
     */
    private enum UpdateStage {Initiated, Updated, Completed}

    /**
     * The reader used for scanning and connecting. Each setupReaderCallbacks call sets it again
     * from CreditCardReaders.getInstance(), and the Bluetooth scan calls cast it to
     * CreditCardReaders.
     */
    private CardReader cardReader;

    /**
     * Callback when should be received in case of events.
     */
    private CardReaderCallbacks readerCallbacks;

    /**
     * List of registered card reader listeners.
     */
    private ArrayList<CardReaderListener> listeners;

    /**
     * CardReaderManagerImpl (Singleton)
     */
    private static CardReaderManagerImpl instance;

    /**
     * Bound to the main looper, so every posted EventMessage runs on the UI thread in posting
     * order. As a field initializer it runs before the constructor body, so SDKCore's context must
     * already exist when getInstance first builds the instance.
     */
    final Handler mainHandler = new Handler(
            SDKCore.getContext().getMainLooper());

    /**
     * Every listener and handler notification in this class passes through here. Because a message
     * runs later, the listeners list and the handler fields are read when it runs, not when it is
     * posted. A listener added or removed in between changes who is told.
     */
    private void postMessage(EventMessage message) {

        SdkLog.debug("PPHSDK", "CardReaderManagerImpl emitting event on ui thread : " + message.toString());

        mainHandler.post(message);

    }

    /**
     * Base class to hold event listener details. This is needed to make the events
     * run on the ui thread
     */
    private class EventMessage implements Runnable {

        @Override
        public void run() {

        }
    }

    /**
     * Handles non-chip and pin card transaction callbacks from the reader.
     */
    private class CardReaderCallbacks implements CardReader.ReaderListener {

        @Override
        public void onConnectionStatus(Constants.ReaderConnectionStatus status) {
        }

        @Override
        public void onSwipeStateChanged(boolean isSwiping) {
        }

        /**
         * The connection type comes from the reader type alone: ChipAndPinReader is reported as
         * Bluetooth and every other type as AudioJack.
         */
        @Override
        public void onReaderType(CardReaderListener.ReaderTypes readerType) {
            if (readerType == CardReaderListener.ReaderTypes.ChipAndPinReader) {
                postMessage(new CardReaderManagerImpl.DetectReaderDeviceMessage(readerType,
                        CardReaderListener.ReaderConnectionTypes.Bluetooth));
            } else {
                postMessage(new CardReaderManagerImpl.DetectReaderDeviceMessage(readerType,
                        CardReaderListener.ReaderConnectionTypes.AudioJack));
            }


        }

        @Override
        public void onCardSwiped() {
        }

        @Override
        public void onCardError(PPError<CardReaderListener.CardErrors> error) {


            CardReadFailedMessage message = new CardReadFailedMessage(error);
            postMessage(message);
        }

        @Override
        public void onCardRemoved() {
        }

        @Override
        public void onReaderError(PPError<CardReaderListener.CardReaderEvents> error) {
            CardReaderListener.CardReaderEvents errorCode = error.getErrorCode();

            postMessage(new CardEventMessage(error));

        }

        @Override
        public void onConnectionType(CardReaderListener.ReaderConnectionTypes types) {

        }

        @Override
        public void onCardRead(SecureCreditCard card) {
            SdkLog.error(TAG, "detected successful card swipe");

            // card may be null. The success message is still posted, and listeners receive that
            // null. The card's number and holder's name stay out of the log.
            postMessage(new CardReadSuccessMessage(card));
        }

        @Override
        public void onReaderReady() {

        }

        @Override
        public void onReaderDetected(CardReaderListener.ReaderTypes readerType) {

            postMessage(new CardReaderManagerImpl.DisconnectReaderDeviceMessage(readerType));
        }

        /**
         * Each CardInfo is wrapped in a ChipAndPinEventAdapter, one decision per entry and in
         * array order. An empty array posts an empty list. providePaymentDecision needs one of
         * these adapters handed back.
         */
        @Override
        public void onReaderResults(CardInfo[] cardInfos) {
            List<ChipAndPinDecisionEvent> results = new ArrayList();

            for (CardInfo info : cardInfos) {
                results.add(new ChipAndPinEventAdapter(info));
            }

            postMessage(new CardReaderManagerImpl.SelectPaymentDecisionMessage(results));


        }
    }

    /**
     * Card Read Success message.
     */
    private class CardReadSuccessMessage extends EventMessage {
        CardReaderListener.CardReaderEvents eventType;
        SecureCreditCard card;

        @Override
        public void run() {
            // Runs on the UI thread over the list as it is now, and every registered listener
            // receives the same card object.
            for (CardReaderListener listener : listeners) {
                listener.onCardReadSuccess(card);
            }
        }

        public CardReadSuccessMessage(SecureCreditCard card) {
            SdkLog.debug("PPHSDK", "CardReaderManagerImpl::CardReadSuccessMessage");

            this.card = card;
        }
    }

    /**
     * Card Failed message.
     */
    private class CardReadFailedMessage extends EventMessage {
        PPError<CardReaderListener.CardErrors> error;

        @Override
        public void run() {
            for (CardReaderListener listener : listeners) {
                listener.onCardReadFailed(error);
            }
        }

        public CardReadFailedMessage(PPError<CardReaderListener.CardErrors> error) {

            // error must be non-null, because its code is read for the log while the message is
            // built, before it is posted.
            SdkLog.debug("PPHSDK", "CardReaderManagerImpl::CardReadFailedMessage  reason errorCode: " + error.getErrorCode());

            this.error = error;
        }
    }

    /**
     * Detect Reader Device  =[event]> Ui thread.
     */
    private class DetectReaderDeviceMessage extends EventMessage {
        CardReaderListener.ReaderTypes readerType;
        CardReaderListener.ReaderConnectionTypes connectionType;

        @Override
        public void run() {
            for (CardReaderListener listener : listeners) {
                listener.onPaymentReaderConnected(readerType, connectionType);
            }
        }

        public DetectReaderDeviceMessage(CardReaderListener.ReaderTypes readerType, CardReaderListener.ReaderConnectionTypes connectionTypes) {

            SdkLog.debug("PPHSDK", "CardReaderManagerImpl::DetectReaderDevice  connectionTypes: " + connectionTypes.toString());

            this.readerType = readerType;
            this.connectionType = connectionTypes;

        }
    }

    /**
     * Disconnect Reader Device  =[event]> Ui thread.
     */
    private class DisconnectReaderDeviceMessage extends EventMessage {
        CardReaderListener.ReaderTypes readerType;

        @Override
        public void run() {
            for (CardReaderListener listener : listeners) {
                listener.onPaymentReaderDisconnected(readerType);
            }
        }

        public DisconnectReaderDeviceMessage(CardReaderListener.ReaderTypes readerType) {
            SdkLog.debug("PPHSDK", "CardReaderManagerImpl::DisconnectReaderDeviceMessage  ReaderType: " + readerType.toString());
            this.readerType = readerType;

        }
    }


    /**
     * Peripheral Event Message (Ui Thread)
     */
    private class PeripheralEventMessage extends EventMessage {
        CardReaderListener.CardReaderEvents eventType;

        @Override
        public void run() {


            PPError<CardReaderListener.CardReaderEvents> error = new PPError<CardReaderListener.CardReaderEvents>(eventType);

            for (CardReaderListener listener : listeners) {
                listener.onCardReaderEvent(error);
            }
        }

        public PeripheralEventMessage(CardReaderListener.CardReaderEvents eventType) {
            SdkLog.debug("PPHSDK", "CardReaderManagerImpl::PeripheralEventMessage  reason errorCode: " + eventType);
            this.eventType = eventType;
        }
    }

    /**
     * Handle peripheral events (Ui Thread)
     */
    private class PeripheralEvent implements CardReaderListener.CardReaderEvent {

        CardReaderListener.CardReaderEvents eventType;

        @Override
        public CardReaderListener.CardReaderEvents getEventType() {
            return eventType;
        }

        public PeripheralEvent(CardReaderListener.CardReaderEvents eventType) {
            SdkLog.debug("PPHSDK", "CardReaderManagerImpl::MyPeripheralEvent  eventType: " + eventType);

            this.eventType = eventType;
        }
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * Sends raw bytes to the chip and pin terminal.
     *
     * @param commands
     */
    public void sendBytes(byte[] commands) {

        // The raw command bytes go unchanged to the BondTerminal obtained in the constructor.
        chipAndPinService.sendData(commands);
    }


    /**
     * Constructor
     */
    private CardReaderManagerImpl() {

        if (null == cardReader) {
            cardReader = CreditCardReaders.getInstance();
        }

        setupReaderCallbacks();
        // This is the name saved by ConnectionListener after an earlier version check. It is
        // UNKNOWN when nothing is stored, and then the first connect always asks for a version
        // check.
        lastDeviceName = SDKCore.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_DEVICE, UNKNOWN);
        listeners = new ArrayList<CardReaderListener>();

        chipAndPinService = BondTerminal.getInstance( SDKCore.getContext() );
        // connectToDevice considers a version check only while this is true. Once that method
        // clears it, every later connect runs with checkVersion false.
        firstConnect = true;
    }

    @Override
    public void getBatteryLevel() {

        ((CreditCardReaders) cardReader).startBluetoothScan();
    }

    /**
     * cardReader is fetched again on every call, but the callback object is created and added only
     * the first time, when readerCallbacks is still null. Repeated calls from the update and
     * connection paths therefore do not register duplicates.
     */
    private void setupReaderCallbacks() {
        cardReader = CreditCardReaders.getInstance();
        if (null == readerCallbacks) {
            readerCallbacks = new CardReaderCallbacks();
            cardReader.addCallback(readerCallbacks);
        }
    }

    /**
     * Runs when the terminal becomes usable, after ConnectedAndReady or after a finished update,
     * and stops the Bluetooth scan.
     */
    private void notifyTerminalReady() {
        ((CreditCardReaders) cardReader).stopBluetoothScan();
    }


    /**
     * Retrieve available card readers.
     *
     * @return array of readers.
     */
    @Override
    public ArrayList<CardReaderListener.ReaderTypes> availableReaders() {
        return cardReader.getSupportedReaderTypes();
    }

    /**
     * Puts the active list into the attract mode waiting for a card swipe.
     */
    @Override
    public void waitForAuthorization() {

        SdkLog.debug("PPHSDK", "waitForAuthorization");
        cardReader.startScanning();
    }

    /**
     * Cancel attract mode.
     */
    @Override
    public void cancelWaitForAuthorization() {

        SdkLog.debug("PPHSDK", "cancelWaitForAuthorization");
        cardReader.stopScanning();
    }

    /**
     * Register a class that implements the CardRead interface and receive card swipe notifications.
     *
     * @param listener a class that implements card authorization callbacks.
     */
    @Override
    public void registerCardReaderListener(CardReaderListener listener) {

        SdkLog.debug("PPHSDK", "registerCardReaderListener");

        // Null listeners and listeners already present (by equals) are ignored, so each listener
        // is notified at most once per event.
        if (!listeners.contains(listener) && (null != listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Unregister a previously registered card reader listener.
     *
     * @param cardReaderListener
     */
    @Override
    public void unregisterCardReaderListener(CardReaderListener cardReaderListener) {
        // An unknown or null listener leaves the list unchanged. Messages posted before this call
        // but not yet run will not reach the removed listener.
        listeners.remove(cardReaderListener);
    }

    /**
     * Read from preferences only in the constructor. ConnectionListener writes a new name to
     * preferences but not to this field, so within one process it keeps the name known at startup.
     */
    private String lastDeviceName;
    private boolean firstConnect;
    /**
     * Set by connectToDevice, then read and cleared by ConnectionListener on the next status
     * change, which then stores the check time and device name.
     */
    private boolean checkVersion;

    @Override
    public void connectToDevice(BluetoothDevice device,
                                ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinStatusErrors>> handler) {

        SdkLog.debug("PPHSDK", "registerBluetoothPeripheral");
        // Assigned before any validation, so a rejected or throwing call still replaces the
        // previous handler. ChipAndPinStatusMessage reads this field when it runs and drops
        // messages while it is null.
        statusHandler = handler;

        // Initiated is posted on every call, before the device is checked, so a rejected reader
        // gives Initiated followed by Completed with ErrorUnknownCardReader.
        postMessage(new CardReaderManagerImpl.ChipAndPinStatusMessage(UpdateStage.Initiated,
                ChipAndPinStatusErrors.ConnectionInProgress));

        // Only PayPal readers are supported
        if (null != device && !device.getName().contains(PAYPAL) ) {
            // its an unknown reader, just call completion and return
            postMessage(new CardReaderManagerImpl.ChipAndPinStatusMessage(UpdateStage.Completed,
                    ChipAndPinStatusErrors.ErrorUnknownCardReader));
            // Returns before the null-handler check, so a non-PayPal device with a null handler
            // does not throw. Its two messages are dropped when they run because statusHandler is
            // null.
            return;
        }

        // By this point Initiated is already posted. With statusHandler now null, that message
        // does nothing when it runs.
        if (null == handler) {
            throw new RuntimeException("ChipAndPinStatusUpdateHandler can't be null when connecting to device");
        } else {
            // Reset on every call. Only the firstConnect branch below can set it to true.
            checkVersion = false;

            SharedPreferences settings = SDKCore.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String lastCheckString = settings.getString(KEY_LAST_VERSION_CHECK, UNKNOWN);

            // A check is skipped only when the same PayPal device as last time connects and the
            // stored check time is under a day old. Every other first-connect case asks for a
            // check.
            if (true == firstConnect) {
                // if there is a last known device, and its a PayPal device,
                // lets skip software version check if its same device that was previously
                // connected and software version check was within last 24 hours
                if ( !UNKNOWN.equals(lastDeviceName) && lastDeviceName.contains(PAYPAL))
                {
                    Date lastVersionCheck = null;

                    DateFormat format = DateFormat.getInstance();
                    // Cleared only in this branch. If the stored device was unknown or not PayPal,
                    // firstConnect stays true and the next connect is judged again.
                    firstConnect = false;

                    try {
                        if (null != lastCheckString) {
                            // DateFormat.getInstance() gives the default locale's short date and
                            // time style, the same formatter ConnectionListener writes with. On a
                            // ParseException lastVersionCheck stays null, which forces a check
                            // below.
                            lastVersionCheck = format.parse(lastCheckString);
                        }
                    } catch (ParseException e) {

                    }

                    Date lastDay = null;
                    Calendar cal = new GregorianCalendar();
                    // lastDay is now minus one calendar day. Example: at noon on the 5th, lastDay
                    // is noon on the 4th. A check stored at 09:00 on the 4th is older, so
                    // checkVersion becomes true, while one at 15:00 on the 4th skips the check.
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    lastDay = cal.getTime();

                    // The device name must match the stored one exactly. A missing or unparsable
                    // check time goes to the else branch and forces a check.
                    if (device.getName().equals(lastDeviceName) && null != lastVersionCheck )
                    {
                        // only check version if last check here was aged > 24 hours
                        if (lastDay.after(lastVersionCheck)) {
                            checkVersion = true;
                        }
                    }
                    else {
                        // no last time, or name not same
                        checkVersion = true;
                    }
                }
                else {
                    // last device Unknown or not PayPal, check version
                    checkVersion = true;
                }
            } else {
                // Connects made after firstConnect was cleared never ask for a version check.
                checkVersion = false;
            }

            // The same ConnectionListener is reused by every connect.
            if (null == connectionListener) {
                connectionListener = new ConnectionListener();
            }

            if (null == chipAndPinManager) {
                // The manager is built only once, so it receives only the checkVersion value of
                // the connect that created it. Later connects change only the field that
                // ConnectionListener reads.
                chipAndPinManager = new EmvConnectionManager(checkVersion);
            }

            chipAndPinManager.setListener(connectionListener);
            // Makes the connection manager the terminal's callback again. This also replaces an
            // EmvSoftwareUpdater installed by an earlier initiateSoftwareUpdate.
            chipAndPinService.setCallback(chipAndPinManager);
            cardReader.connect(device);

            // this is recorded for the update information
            pendingDevice = device;
        }
    }

    /**
     * The device of the latest connectToDevice call. initiateSoftwareUpdate proceeds only for a
     * device with the same name, and ConnectionListener saves this name to preferences.
     */
    private BluetoothDevice pendingDevice;

    @Override
    public void disconnectFromDevice(BluetoothDevice device) {
        chipAndPinService.disconnect(device);
    }

    @Override
    public void initiateSoftwareUpdate(BluetoothDevice device,
                                       ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinStatusErrors>> handler) {

        // Update progress goes to this handler, and connection status goes to statusHandler. It is
        // assigned before the name check, so a rejected request still replaces it.
        updateStatusHandler = handler;

        // Sanity check to make sure the requested device is the device the state is
        // holding
        if (!device.getName().equals(pendingDevice.getName())) {
            // On a name mismatch the method only logs and returns, and the handler gets no
            // callback. pendingDevice must already be set by connectToDevice.
            SdkLog.error("EMV Text", "want to update device = " + device.getName() + " but state is looking at device = " + pendingDevice.getName());
            return;
        }

        // Each update gets its own updater with the device, deviceInfo and updateModules of the
        // latest connect.
        softwareUpdater = new EmvSoftwareUpdater(device, deviceInfo, updateModules);

        // Terminal data now goes to the updater instead of the connection manager, until the next
        // connectToDevice sets it back.
        chipAndPinService.setCallback(softwareUpdater);
        softwareUpdater.setListener(updateCallbacks);
        // MSG_ADVANCE starts the updater. Its progress comes back through updateCallbacks as
        // messages for updateStatusHandler.
        softwareUpdater.postMessage(EmvSoftwareUpdater.MSG_ADVANCE);
    }

    /**
     * Builds the single instance on the first call. Construction reads SDKCore's context, shared
     * preferences and BondTerminal, so SDKCore must be set up first.
     */
    public static CardReaderManager getInstance() {
        if (null == instance) {
            instance = new CardReaderManagerImpl();
        }
        return instance;
    }

    private void reset() {

    }

    /**
     * Turns EmvSoftwareUpdater events into messages for updateStatusHandler. Several callbacks
     * also call setupReaderCallbacks, which refreshes cardReader from CreditCardReaders.
     */
    private EmvSoftwareUpdater.UpdateListener updateCallbacks = new EmvSoftwareUpdater.UpdateListener() {

        @Override
        public void onDownloadProgress(int currentStep, int totalSteps) {
            SdkLog.error("CardReaderManagerImpl SW_UPDATE", "onDownloadProgress is invoked. currentStep = "+ currentStep+" totalSteps = "+ totalSteps);
            DownloadProgressMessage message = new DownloadProgressMessage(UpdateStage.Updated,
                    ChipAndPinStatusErrors.DownloadInProgress, currentStep, totalSteps);
            postMessage(message);
        }

        @Override
        public void onDownloadComplete() {
            SdkLog.error("CardReaderManagerImpl SW_UPDATE", "onDownloadCompleted is invoked");
            // A progress and total of zero tell DownloadProgressMessage to show the
            // downloaded-now-installing text instead of a counter.
            DownloadProgressMessage message = new DownloadProgressMessage(UpdateStage.Updated,
                    ChipAndPinStatusErrors.DownloadInProgress, 0, 0);
            postMessage(message);

        }

        @Override
        public void onStateChanged(UpdateState status) {

            UpdateStatusMessage message = null;
            SdkLog.error("CardReaderManagerImpl SW_UPDATE", "onStatus changed is invoked. status = " + status);
            // Only these four update states produce a message. Any other state is logged and
            // ignored.
            switch (status) {

                case eUpdateStateDownloadingFiles:
                    message = new UpdateStatusMessage(UpdateStage.Updated,
                            ChipAndPinStatusErrors.DownloadInProgress);
                    postMessage(message);
                    break;
                case eUpdateStateInstallingFiles:
                    message = new UpdateStatusMessage(UpdateStage.Updated,
                            ChipAndPinStatusErrors.InstallInProgress);
                    postMessage(message);
                    break;
                case eUpdateStateInitializingEncryptionKeys:
                    // The key states use KeyInjectionStatusMessage, which adds display text. The
                    // download and install states carry only the status code.
                    KeyInjectionStatusMessage keyInjectMessage = new KeyInjectionStatusMessage(UpdateStage.Updated,
                            ChipAndPinStatusErrors.FetchingTerminalKeys);
                    postMessage(keyInjectMessage);
                    break;
                case eUpdateStateInjectingEncryptionKeys:
                    KeyInjectionStatusMessage keyInjectingMessage = new KeyInjectionStatusMessage(UpdateStage.Updated,
                            ChipAndPinStatusErrors.KeyInjectionInProgress);
                    postMessage(keyInjectingMessage);
                    break;
                default:
                    break;
            }


        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onEncryptionFailed() {
            KeyInjectionFailedMessage message = new KeyInjectionFailedMessage(UpdateStage.Completed,
                    ChipAndPinStatusErrors.KeyInjectionFailedWithCause);
            postMessage(message);
            setupReaderCallbacks();

        }

        @Override
        public void onEncryptionKeysReady() {

        }

        @Override
        public void onFileStatus(int completed, int total, String fileName) {
            // setup readers again

            setupReaderCallbacks();

        }

        @Override
        public void onInstallComplete() {
            SdkLog.error("CardReaderManagerImpl SW_UPDATE", "onInstallCompleted is invoked");
            // The same zero-zero signal as the download case, rendered by InstallProgressMessage
            // as "Software installed. Checking configuration...".
            InstallProgressMessage message = new InstallProgressMessage(UpdateStage.Updated,
                    ChipAndPinStatusErrors.InstallInProgress, 0, 0);
            postMessage(message);
            setupReaderCallbacks();

        }

        @Override
        public void onInstallProgress(int currentStep, int totalSteps) {
            SdkLog.error("CardReaderManagerImpl SW_UPDATE", "*****   onInstallProgress is invoked. currentStep = "+ currentStep+ " totalSteps = "+totalSteps+" *****");
            // Example: currentStep 2 and totalSteps 5 display as "Installing 2 of 5 ".
            InstallProgressMessage message = new InstallProgressMessage(UpdateStage.Updated,
                    ChipAndPinStatusErrors.InstallInProgress, currentStep, totalSteps);
            postMessage(message);
        }

        @Override
        public void onPreparing() {
        }

        @Override
        public void onRebootStateChanged(boolean isRebooting) {
        }

        @Override
        public void onUpdateFinished() {
            SdkLog.error("CardReaderManagerImpl SW_UPDATE", "onTerminalReadyForTransaction is invoked!");
            // Completed with Success ends the update for the handler. Stopping the scan afterwards
            // matches what ConnectedAndReady does on a normal connect.
            UpdateStatusMessage message = new UpdateStatusMessage(UpdateStage.Completed,
                    ChipAndPinStatusErrors.Success);
            postMessage(message);
            setupReaderCallbacks();
            notifyTerminalReady();

        }

        @Override
        public void onComplete(boolean success) {
            SoftwareInstallFailedMessage message = new SoftwareInstallFailedMessage(UpdateStage.Completed,
                    ChipAndPinStatusErrors.SoftwareUpdateFailedWithCause);
            postMessage(message);
            setupReaderCallbacks();
        }
    };


    /**
     * Set by initiateSoftwareUpdate and used without a null check by the update messages, so it
     * must be set before any updater event runs.
     */
    private ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinStatusErrors>> updateStatusHandler;

    /**
     * Chip and PIN Status Message (Ui Thread)
     */
    private class UpdateStatusMessage extends EventMessage {

        private ChipAndPinStatusErrors status;

        private UpdateStage stage;

        @Override
        public void run() {
            // The status is wrapped in a PPError even for Success, and the handler reads the
            // outcome from its code. The response is null, and the Initiated stage produces no
            // callback.
            PPError<ChipAndPinStatusErrors> error = new PPError<ChipAndPinStatusErrors>(status);

            switch (stage) {
                case Updated:
                    updateStatusHandler.onStatusUpdated(null, error);
                    break;
                case Completed:
                    updateStatusHandler.onCompleted(null, error);
                default:
                    break;
            }
        }

        public UpdateStatusMessage(UpdateStage stage, ChipAndPinStatusErrors status) {
            this.stage = stage;
            this.status = status;
        }
    }

    /**
     * Software Install Failed Message (Ui Thread)
     */
    private class SoftwareInstallFailedMessage extends EventMessage {

        private ChipAndPinStatusErrors status;

        private UpdateStage stage;

        @Override
        public void run() {
            PPError<ChipAndPinStatusErrors> error = new PPError<ChipAndPinStatusErrors>(status);

            // Only the Completed stage reaches the handler, and it comes with a fixed retry text.
            // Updated is ignored.
            switch (stage) {
                case Updated:
                    break;
                case Completed:
                    ChipAndPinStatusResponse response = new ChipAndPinStatusResponse() {

                        @Override
                        public String getDisplayMessage() {
                            return String.format("Software Install has failed when updating the terminal. Please retry");
                        }
                    };
                    updateStatusHandler.onCompleted(response, error);
                default:
                    break;
            }
        }

        public SoftwareInstallFailedMessage(UpdateStage stage, ChipAndPinStatusErrors status) {
            this.stage = stage;
            this.status = status;
        }
    }

    /**
     * Key Injection Failed Message (Ui Thread)
     */
    private class KeyInjectionFailedMessage extends EventMessage {

        private ChipAndPinStatusErrors status;

        private UpdateStage stage;

        @Override
        public void run() {
            PPError<ChipAndPinStatusErrors> error = new PPError<ChipAndPinStatusErrors>(status);

            // As in SoftwareInstallFailedMessage, only Completed produces a callback, here with
            // the encryption-key text.
            switch (stage) {
                case Updated:
                    break;
                case Completed:
                    ChipAndPinStatusResponse response = new ChipAndPinStatusResponse() {

                        @Override
                        public String getDisplayMessage() {
                            return String.format("Software install failed due to error with Encryption keys. Please retry");
                        }
                    };
                    updateStatusHandler.onCompleted(response, error);
                default:
                    break;
            }
        }

        public KeyInjectionFailedMessage(UpdateStage stage, ChipAndPinStatusErrors status) {
            this.stage = stage;
            this.status = status;
        }
    }

    /**
     * Key Injection Status Message (Ui Thread)
     */
    private class KeyInjectionStatusMessage extends EventMessage {

        private ChipAndPinStatusErrors status;

        private UpdateStage stage;

        @Override
        public void run() {
            final PPError<ChipAndPinStatusErrors> error = new PPError<ChipAndPinStatusErrors>(status);

            // Only Updated with KeyInjectionInProgress or FetchingTerminalKeys reaches the
            // handler, each with its own display text. Every other stage or status does nothing.
            switch (stage) {
                case Updated:
                    switch (status) {
                        case KeyInjectionInProgress:
                            ChipAndPinStatusResponse response = new ChipAndPinStatusResponse() {

                                @Override
                                public String getDisplayMessage() {
                                    return "Updating terminal encryption keys...";
                                }
                            };
                            updateStatusHandler.onStatusUpdated(response, error);
                            break;
                        case FetchingTerminalKeys:
                            ChipAndPinStatusResponse fetchingKeysresponse = new ChipAndPinStatusResponse() {

                                @Override
                                public String getDisplayMessage() {
                                    return "Retrieving encryption keys from terminal...";
                                }
                            };
                            updateStatusHandler.onStatusUpdated(fetchingKeysresponse, error);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        public KeyInjectionStatusMessage(UpdateStage stage, ChipAndPinStatusErrors status) {
            this.stage = stage;
            this.status = status;
        }
    }

    /**
     * Chip and PIN Status Message (Ui Thread)
     */
    private class ChipAndPinStatusMessage extends EventMessage {

        private ChipAndPinStatusErrors status;

        private UpdateStage stage;

        /**
         * statusHandler is read at run time, so this reaches whatever handler connectToDevice last
         * assigned; a connect made with none gets no status.
         */
        @Override
        public void run() {
            if (null == statusHandler) {
                return;
            }
            final PPError<ChipAndPinStatusErrors> error = new PPError<ChipAndPinStatusErrors>(status);

                // Initiated maps to onInitiated, Updated to onStatusUpdated and Completed to
                // onCompleted. The response is always null, so the handler gets only the status
                // code.
                switch (stage ){
                    case Initiated:
                        statusHandler.onInitiated(null, error);
                        break;
                    case Updated:
                        statusHandler.onStatusUpdated(null, error);
                        break;
                    case Completed:
                        statusHandler.onCompleted(null, error);
                        break;
                    default:
                        break;
                }
        }

        public ChipAndPinStatusMessage(UpdateStage stage, ChipAndPinStatusErrors status) {
            this.stage = stage;
            this.status = status;
        }
    }

    /**
     * Download Progress Message (Ui Thread)
     */
    private class DownloadProgressMessage extends EventMessage {

        private ChipAndPinStatusErrors status;

        private UpdateStage stage;

        private int max;

        private int progress;

        @Override
        public void run() {
            PPError<ChipAndPinStatusErrors> error = new PPError<ChipAndPinStatusErrors>(status);

            switch (stage) {
                case Updated:
                    ChipAndPinStatusResponse response = new ChipAndPinStatusResponse() {

                        @Override
                        public String getDisplayMessage() {
                            // Only when both values are zero is the finished text shown. Example:
                            // progress 3 and max 10 give "Downloading 3 of 10 ", since %s formats
                            // the ints as decimal text.
                            if ( progress != 0 || max != 0)
                                return String.format(DOWNLOADING_FORMAT, progress, max);
                            return "Software update files downloaded. Now installing...";
                        }
                    };

                    updateStatusHandler.onStatusUpdated(response, error);
                    break;
                default:
                    break;
            }
        }

        public DownloadProgressMessage(UpdateStage stage, ChipAndPinStatusErrors status, int progress, int max) {
            this.stage = stage;
            this.status = status;
            this.progress = progress;
            this.max = max;
        }
    }

    private static final String DOWNLOADING_FORMAT = "Downloading %s of %s ";

    /**
     * Software install message
     */
    private class InstallProgressMessage extends EventMessage {

        private ChipAndPinStatusErrors status;

        private UpdateStage stage;

        private int max;

        private int progress;

        @Override
        public void run() {
            PPError<ChipAndPinStatusErrors> error = new PPError<ChipAndPinStatusErrors>(status);

            switch (stage) {
                case Updated:
                    ChipAndPinStatusResponse response = new ChipAndPinStatusResponse() {

                        @Override
                        public String getDisplayMessage() {
                            if ( progress != 0 || max !=0)
                                return String.format(INSTALLING_FORMAT, progress, max);
                            return "Software installed. Checking configuration...";
                        }
                    };

                    updateStatusHandler.onStatusUpdated(response, error);
                    break;
                default:
                    break;
            }
        }

        public InstallProgressMessage(UpdateStage stage, ChipAndPinStatusErrors status, int progress, int max) {
            this.stage = stage;
            this.status = status;
            this.progress = progress;
            this.max = max;
        }
    }
    private static final String INSTALLING_FORMAT = "Installing %s of %s ";
    /**
     * Replaced by a new updater on each accepted initiateSoftwareUpdate.
     */
    private EmvSoftwareUpdater softwareUpdater;

    /** The terminal used by the chip and pin connection */
    private BondTerminal chipAndPinService;

    /**
     * Created by the first connectToDevice and reused after that. It is the BondTerminal callback
     * whenever no update is running.
     */
    private EmvConnectionManager chipAndPinManager;

    private ConnectionListener connectionListener;

    private BluetoothDevice connectedDevice;

    /**
     * Handler from the latest connectToDevice. ChipAndPinStatusMessage reads it when it runs.
     */
    ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinStatusErrors>> statusHandler;

    /**
     * The registered callbacks for the connection manager
     */
    private class ConnectionListener implements EmvConnectionManager.ConnectionListener {

        @Override
        public void onStatusChanged(EmvConnectionManager.ConnectionState status, ArrayList<ReaderSoftware> updateModules) {
            // Saved first so that a later initiateSoftwareUpdate builds its updater with the
            // modules from this status.
            CardReaderManagerImpl.this.updateModules = updateModules;

            // Cleared on the first status change after a checking connect, so the check time and
            // device name are saved once per such connect, whatever state it reports.
            if (checkVersion) {

                checkVersion = false;
                SharedPreferences settings = SDKCore.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // stored in the same format that connectToDevice parses
                editor.putString(KEY_LAST_VERSION_CHECK, DateFormat.getInstance().format(new Date()));
                // pendingDevice must be non-null here. Only preferences are updated; the
                // lastDeviceName field keeps its startup value.
                editor.putString(KEY_LAST_DEVICE, pendingDevice.getName());
                editor.apply();
            }

            switch (status) {
                // Only this state reports Completed with Success to statusHandler.
                case ConnectedAndReady:
                    ChipAndPinStatusMessage message = new ChipAndPinStatusMessage(UpdateStage.Completed, ChipAndPinStatusErrors.Success);
                    postMessage(message);
                    setupReaderCallbacks();
                    notifyTerminalReady();

                    break;
                // The update states report Updated only. No Completed follows for this connect;
                // later reports come through updateStatusHandler if an update is started.
                case ConnectedButUpdatesRecommended:
                    message = new ChipAndPinStatusMessage(UpdateStage.Updated, ChipAndPinStatusErrors.ErrorSoftwareUpdateRecommended);
                    postMessage(message);
                    break;
                case ConnectedButUpdatesRequired:
                    message = new ChipAndPinStatusMessage(UpdateStage.Updated, ChipAndPinStatusErrors.ErrorSoftwareUpdateRequired);
                    postMessage(message);
                    break;
                default:
                    break;

            }
            // Runs for every status, including after ConnectedAndReady where it already ran.
            // Because of the readerCallbacks guard, the repeat only refreshes cardReader.
            setupReaderCallbacks();
        }

        @Override
        public void onReaderMetaData(ApiPayload deviceInfo) {
            // Saved for the next EmvSoftwareUpdater, which receives it in initiateSoftwareUpdate.
            CardReaderManagerImpl.this.deviceInfo = deviceInfo;
        }
    }

    private ApiPayload deviceInfo;

    private ArrayList<ReaderSoftware> updateModules;

    @Override
    public void providePaymentDecision(ChipAndPinDecisionEvent decision) {

        // The cast needs the decision to be a ChipAndPinEventAdapter, as produced by
        // onReaderResults. Any other implementation throws ClassCastException.
        ChipAndPinEventAdapter event = (ChipAndPinEventAdapter)decision;
        chipAndPinService.sendTransaction(event.getApplicationData());

    }

    private class SelectPaymentDecisionMessage extends EventMessage {

        private List<ChipAndPinDecisionEvent> decisions;

        public SelectPaymentDecisionMessage(List<ChipAndPinDecisionEvent> decisions) {
            this.decisions = decisions;
        }

        @Override
        public void run() {
            // Every listener receives the same list instance.
            for (CardReaderListener listener : listeners) {
                listener.onSelectPaymentDecision(decisions);
            }
        }
    }

    private class CardEventMessage extends EventMessage {
        CardReaderListener.CardReaderEvents eventType;

        private PPError<CardReaderListener.CardReaderEvents> error;

        @Override
        public void run() {
            for (CardReaderListener listener : listeners) {
                listener.onCardReaderEvent(error);
            }
        }

        public CardEventMessage(PPError<CardReaderListener.CardReaderEvents> error) {
            this.error = error;
        }
    }

    /**
     * These instance constants name the preferences file and keys shared by the constructor,
     * connectToDevice and ConnectionListener.
     */
    private final String PREFS_NAME = "CardReaderPrefs";
    private final String KEY_LAST_DEVICE = "lastConnectedDeviceName";
    private final String KEY_LAST_VERSION_CHECK = "lastTimeOfSoftwareVersionCheck";
    /**
     * Matched as a case-sensitive substring of the Bluetooth device name, both to accept a reader
     * and to judge the stored device.
     */
    private final String PAYPAL = "PayPal";
    private final String UNKNOWN = "Unknown";


}
