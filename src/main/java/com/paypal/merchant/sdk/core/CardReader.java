package com.paypal.merchant.sdk.core;

import android.bluetooth.BluetoothDevice;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.bond.protocol.CardInfo;
import com.paypal.merchant.sdk.domain.Constants;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import java.util.ArrayList;

/**
 * Reader events are delivered to every added ReaderListener. Implementations report their
 * supported reader types, scan for devices, and connect to a Bluetooth device.
 */
public interface CardReader {
    public interface ReaderListener {
        void onConnectionType(CardReaderListener.ReaderConnectionTypes readerConnectionTypes);
        void onReaderType(CardReaderListener.ReaderTypes reader);

        void onConnectionStatus(Constants.ReaderConnectionStatus status);

        void onReaderDetected(CardReaderListener.ReaderTypes reader);

        void onReaderReady();

        void onCardRead(SecureCreditCard card);

        void onCardError(PPError<CardReaderListener.CardErrors> error);

        void onSwipeStateChanged(boolean swiping);

        void onCardSwiped();

        void onCardRemoved();

        void onReaderError(PPError<CardReaderListener.CardReaderEvents> error);

        void onReaderResults(CardInfo[] cardResults);
    }

    /**
     * Distinct ids for the reader's transport. Interface fields are implicitly public static
     * final, so these are compile-time constants.
     */
    static final int READER_MODE_BLUETOOTH = 101;
    static final int READER_MODE_USB = 102;
    static final int READER_MODE_AUDIO = 103;

    /**
     * Add a card reader callback to the card reader, so that the callback can be called when event happens.
     */
    public void addCallback(ReaderListener cardReaderCallback);

    /**
     * Remove a card reader callback from the listener.
     */
    public void removeCallback(ReaderListener cardReaderCallback);

    /**
     * Provide the reader types supported by this card reader.
     *
     * @return the reader types supported by this card reader.
     */
    public ArrayList<CardReaderListener.ReaderTypes> getSupportedReaderTypes();

    /**
     * This method starts actively scanning for a card reader.
     */
    public void startScanning();

    /**
     * This method stops actively scanning for card readers
     */
    public void stopScanning();

    /**
     * Connects to the given Bluetooth card reader.
     */
    public void connect(BluetoothDevice bluetoothDevice);
}
