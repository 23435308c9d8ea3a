package com.paypal.merchant.sdk.bond.listener;

import com.paypal.merchant.sdk.bond.protocol.ApiParameter;
import com.paypal.merchant.sdk.bond.protocol.TlvRecord;

import java.util.ArrayList;

/**
 * All the callbacks that can come from the module
 */
public interface MiuraEventListener {
    /**
     * Enumeration of possible key load errors
     */
    public enum KeyLoadError {
        /**
         * Passed to onKeyLoadError. ordinal() follows declaration order, so reordering these
         * constants changes any value derived from ordinals.
         */
        ROOT_CERTIFICATE_ERROR,
        PRODUCT_CERTIFICATE_ERROR,
        TERMINAL_CERTIFICATE_ERROR,
        KEY_SIGNING_KEY_ERROR,
        INTERNAL_ERROR,
        TIMED_OUT_WAITING_FOR_STATUS
    }

    /**
     * Enumeration of possible RSA cert generation errors
     */
    public enum RsaCertError {
        /**
         * Passed to onRsaCertError. It is a separate type from KeyLoadError and HsmError, even
         * where constant names are the same.
         */
        SYSTEM_CERT_MISSING,
        FAILED_TO_GENERATE_RSA_KEY,
        FAILED_TO_LOAD_RSA_KEY,
        FAILED_TO_CREATE_RSA_CERT,
        FAILED_TO_PREPARE_OUTPUT_FILES,
        /**
         * The trailing comma is legal in a Java enum, so a constant can be added after it without
         * editing this line.
         */
        INTERNAL_ERROR,
    }

    /**
     * Enumeration of possible HSM errors
     */
    public enum HsmError {
        HSM_CERT_MISSING,
        FAILED_TO_VALIDATE_HSM_CRT,
        /**
         * This shares its name with RsaCertError.FAILED_TO_LOAD_RSA_KEY. The two are different
         * types and are not interchangeable where one is expected.
         */
        FAILED_TO_LOAD_RSA_KEY,
        FAILED_TO_VALIDATE_TRANSPORT_KEY,
        FAILED_TO_INSTALL_DUKPT_KEY,
        FAILED_TO_INSTALL_DUKPT_KSN,
        INTERNAL_ERROR
    }

    /**
     * Enumeration of possible reader states
     */
    public enum ReaderState {
        /**
         * Passed to onStateChanged. No ordering between these states is enforced here.
         */
        UNINITIALIZED,
        INITIALIZED,
        PIN_READY,
        SRED_READY,
        PIN_SRED_READY
    }

    /**
     * Enumeration of battery states
     */
    public enum BatteryState {
        /**
         * Passed to onPowerEvent, which also takes an int. Any extra detail for a state travels in
         * that int, not in the enum.
         */
        ON_BATTERY,
        CHARGING,
        CHARGED_CONNECTED_TO_POWER,
        BATTERY_LOW
    }

    /**
     * Called when the connection to the reader is being made.
     *
     * @param deviceName The Bluetooth name of the reader
     */
    void onConnecting(String deviceName);

    /**
     * Called when the reader is connected.
     *
     * @param deviceName The Bluetooth name of the reader
     */
    void onConnected(String deviceName);

    /**
     * Called when the connection to the reader could not be made.
     */
    void onConnectionFailed();

    /**
     * Called when the connection to the reader is lost.
     */
    void onConnectionLost();

    /**
     * A command could not be sent because no terminal is connected. Handled as a failed
     * connection.
     */
    default void onNotConnected() {
        onConnectionFailed();
    }

    /**
     * Callback for when the reader informs us of its remaining battery life.
     *
     * @param pctRemaining The approximate proportion of battery life remaining (percent)
     */
    void onBatteryLevel(int pctRemaining);

    /**
     * Callback to indicate that the terminal has selected a queued file and its upload begins.
     *
     * @param updateSize The size in bytes of the update, as given to BondTerminal.startUpdate
     */
    void onUploadStarted(long updateSize);

    /**
     * Callback to indicate that a chunk of a file was sent to the terminal.
     *
     * @param bytesSent The number of bytes of the file sent so far
     */
    void onUploadProgress(long bytesSent);

    /**
     * Callback will occur to indicate that reader is ready
     */
    void onReady();

    /**
     * Callback will occur to indicate that the files sent to the device are installed
     */
    void onTerminalUpdated();

    /**
     * Callback will occur to indicate that sending a file to the device failed
     */
    void onTerminalUpdateFailed();

    /**
     * Callback to handle power events.
     *
     * @param state            The state the reader has entered.
     * @param additionalInfo Additional information about the state.
     */
    void onPowerEvent(BatteryState state, int additionalInfo);

    /**
     * Callback to handle receipt of the device's serial number and software versions.
     *
     * @param serialNumber The serial number of the device (tag 9F1E).
     * @param osVersion    The version of the device's operating system.
     * @param mpiVersion   The version of the device's payment application (MPI).
     */
    void onFirmwareInfo(String serialNumber, String osVersion, String mpiVersion);

    /**
     * Callback to handle receipt of the device's configuration file versions.
     *
     * @param data The name and version of each configuration file.
     */
    void onConfigVersions(ArrayList<ApiParameter> data);

    /**
     * The device has detected an error.
     *
     * @param errorCode The error code received.
     */
    void onErrorCode(int errorCode);

    /**
     * Callback to receive terminal information.
     *
     * @param params List of TLV parameters.
     */
    void onTerminalInfo(ArrayList<TlvRecord> params);

    /**
     * Callback to receive events when reader's state has changed
     *
     * @param state the reader's current state
     */
    void onStateChanged(ReaderState state);

    /**
     * Callback to receive events when there was error during RSA cert generation
     *
     * @param error the error code
     */
    void onRsaCertError(RsaCertError error);

    /**
     * Callback to receive events when there was error during HSM processing
     *
     * @param error the error code
     */
    void onHsmError(HsmError error);

    /**
     * Callback to receive events when there was error during key loading
     *
     * @param error the error code
     */
    void onKeyLoadError(KeyLoadError error);
}
