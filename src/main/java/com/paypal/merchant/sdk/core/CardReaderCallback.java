package com.paypal.merchant.sdk.core;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.bond.protocol.CardInfo;

/**
 * Defines the callback used by card readers for reporting their findings.
 */
public interface CardReaderCallback {

    /**
     * Used to report the card reader connection changed, attached or detached.
     *
     * @param isAttached   indicates attached or detached.
     * @param readerType   card reader type.
     * @param readerFamily family of the card reader.
     */
    public void onReaderConnectionChanged(boolean isAttached, ReaderType readerType, ReaderFamily readerFamily);

    /**
     * Called when a card reader is detected.
     *
     * @param readerType   card reader type.
     * @param readerFamily family of the card reader.
     */
    public void onReaderDetected(ReaderType readerType, ReaderFamily readerFamily);

    /**
     * Passes a free-form text message from the reader; this interface puts no format on the
     * string.
     */
    public void onMessage(String message);

    /**
     * Used to report the card read result to the merchant from the card reader.
     *
     * @param result The card result read. Could be partial data.
     */
    public void onCardRead(SecureCreditCard result);

    /**
     * Used to report if the card read was cancelled.
     */
    public void onCardReadCancelled();

    /**
     * Used to report an error condition while reading a card.
     *
     * @param error The error object being reported.
     */
    public void onError(PPError<CardReaderListener.CardReaderEvents> error);

    /**
     * Used to report the detected readers
     *
     * @param readers The info of the detected readers.
     */
    public void onReadersUpdated(CardInfo[] readers);

    /**
     * The parse method below matches these constant names exactly, so renaming a constant changes
     * which strings it accepts.
     */
    public enum ReaderFamily {

        /**
         * Indicates the reader is magnetic card reader.
         */
        MagneticCardReader,

        /**
         * Indicates the reader is chip-and-pin card reader.
         */
        ChipAndPinReader,

        /**
         * Indicates the reader is non-contact card reader.
         */
        NonContactReader,

        /**
         * Indicates the reader is an unknown family of card readers.
         */
        UnknownReaderFamily,

        ;

        /**
         * Returns a new array on every call, so a caller may change its copy without affecting
         * other callers.
         */
        public static ReaderFamily[] allValues() {
            return values().clone();
        }

        /**
         * Takes the exact, case-sensitive constant name, e.g. "ChipAndPinReader". Any other string
         * throws IllegalArgumentException, and null throws NullPointerException.
         */
        public static ReaderFamily parse(String value) {
            return Enum.valueOf(ReaderFamily.class, value);
        }
    }

    /**
     * Follows the same allValues and parse rules as ReaderFamily.
     */
    public enum ReaderType {

        /**
         * Indicates the reader being used is Roam.
         */
        RoamPayReader,

        /**
         * Indicates the reader being used is Magtek.
         */
        MagtekReader,

        /**
         * Indicates the reader being used is Miura.
         */
        MiuraEMVReader,

        /**
         * Indicates an unknown reader.
         */
        UnknownReader

        ;

        /**
         * Returns a new array on every call, so callers may change it.
         */
        public static ReaderType[] allValues() {
            return values().clone();
        }

        /**
         * Needs the exact constant name, e.g. "MiuraEMVReader". Anything else throws
         * IllegalArgumentException.
         */
        public static ReaderType parse(String value) {
            return Enum.valueOf(ReaderType.class, value);
        }
    }
}
