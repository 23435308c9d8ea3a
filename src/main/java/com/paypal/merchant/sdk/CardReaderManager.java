package com.paypal.merchant.sdk;

import android.bluetooth.BluetoothDevice;

import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.ChipAndPinStatusUpdateHandler;
import com.paypal.merchant.sdk.domain.PPError;

import java.util.ArrayList;

/**
 * The CardReaderManager interface defines methods allowing a consuming application to interact
 * with peripherals such as audiojack card readers or chip-n-pin card readers.<p>
 *
 * User applications should register for events associated with specific device interactions to be
 * notified when those events occur.
 */
public interface CardReaderManager {

    /**
     * Status payload handed to a ChipAndPinStatusUpdateHandler during connectToDevice and
     * initiateSoftwareUpdate; getDisplayMessage supplies the text to show.
     */
    interface ChipAndPinStatusResponse {
        String getDisplayMessage();
    }

    /**
     * Codes for connect and software update callbacks. Values such as ConnectionInProgress,
     * KeyInjectionInProgress and DownloadInProgress name intermediate stages, so this type carries
     * progress as well as failure, and Success is not the only non-failure value.
     */
    enum ChipAndPinStatusErrors {
        Success,
        SuccessWithWarning,
        ConnectionInProgress,
        ConnectedAndConfiguring,
        ErrorNewKeysRequired,
        ErrorSoftwareUpdateRequired,
        ErrorSoftwareUpdateRecommended,
        KeyInjectionInProgress,
        FetchingTerminalKeys,
        SoftwareUpdateInProgress,
        DownloadInProgress,
        InstallInProgress,
        KeyInjectionFailedWithCause,
        KeyInjectionFailedUnknownError,
        SoftwareUpdateFailedWithCause,
        SoftwareUpdateFailedUnknownError,
        ErrorUnknownCardReader,
        ErrorBlockedCardReader,
        NotYetImplemented
    }

    /**
     * Retrieve the types of supported card readers
     * @return set of card readers available to consuming application
     */
    ArrayList<CardReaderListener.ReaderTypes> availableReaders();

    /**
     * cancelWaitForAuthorization ends a wait started here.
     */
    void waitForAuthorization();
    void cancelWaitForAuthorization();

    /**
     * Register a listener for card reader events.
     *
     * @param listener implementation of the card reader listener interface.
     */
    void registerCardReaderListener(final CardReaderListener listener);

    /**
     * Unregister a listener from receiving card reader events.
     *
     * @param listener implementation of the card reader listener interface
     */
    void unregisterCardReaderListener(final CardReaderListener listener);

    /**
     * Connect to a specific card reader device.
     *
     * @param device a specific card reader device to connect with.
     * @param responseHandler calls back on specific events throughout the configuration and boot up of a card reader.
     */
    void connectToDevice(final BluetoothDevice device,
                         final ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinStatusErrors>> responseHandler);

    /**
     * Disconnects from a specific card reader device.
     *
     * @param device to disconnect from.
     */
    void disconnectFromDevice(final BluetoothDevice device);

    /**
     * Reports progress and errors through the same handler type as connectToDevice, so one handler
     * implementation can serve both calls.
     */
    void initiateSoftwareUpdate(final BluetoothDevice device, 
                                final ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinStatusErrors>> statusUpdateHandler);

    /**
     * Request the battery level for a specific device
     */
    void getBatteryLevel();

    /**
     * Sends a payment decision to the designated hardware
     *
     * @param decision
     */
    void providePaymentDecision(ChipAndPinDecisionEvent decision);
}
