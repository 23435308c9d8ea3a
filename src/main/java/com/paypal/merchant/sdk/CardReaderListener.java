package com.paypal.merchant.sdk;

import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import java.util.List;

/**
 * Listener interface for classes that register with CardReaderManager in order to receive card reader
 * events.
 */
public interface CardReaderListener {
    /**
     * Reader kind passed to onPaymentReaderConnected and onPaymentReaderDisconnected;
     * UnknownReader and NoReader describe connection state rather than a hardware kind.
     */
    enum ReaderTypes {
        MagneticCardReader,  /** Simple swipe to read magnetic data*/
        ChipAndPinReader,
        UnknownReader, /** signals that there is a reader but its kind is not known */
        NoReader /** used to signal when that last reader was disconnected */
    }

    enum ReaderConnectionTypes {
        UnknownConnectionType,
        AudioJack,
        Bluetooth,
        DockPort
    }

    /**
     * Used to indicate the result of a card read operation
     */
    enum CardErrors {
        Success,
        DecodingFailed,
        ExpiredCard,
        BlockedCard
    }

    /**
     * Used to convey various miscellaneous asynchronous card reader events
     */
    enum CardReaderEvents {
        BadSwipe,  /** The track data read from the reader could not be made sense of.  You should ask the user to try again. */
        CardInserted,
        CardInvalid,  /** The card data read from the reader can't be used further */
        CardRemoved,
        NeedPin,
        PinEntered, /** pin was typed in, valid or not */
        PinIncorrect, /** pin was typed in but deemed incorrect */
        PinEnteredLastChance,
        PinBlocked,
        PinVerified,
        CardBlocked,
        CardChipBroken,

        // ChipAndPin transaction events
        TransactionApproved,
        TransactionCanceled,
        TransactionDeclined,
        TransactionFailed,
        TransactionTerminated,
        DecisionRequired,
        OnlineAuthorizationRequired,
        ChipAndPinAuthEvent,
        /**
         * Battery states come through the same onCardReaderEvent callback as card, PIN and
         * transaction events.
         */
        OnBattery,
        ChargingBattery,
        ChargedBattery,
        LowBattery
    }

    /**
     * Implemented by event payloads so a handler can switch on getEventType() without knowing the
     * concrete class.
     */
    public static interface CardReaderEvent {
        public CardReaderEvents getEventType();
    }

    void onPaymentReaderConnected(final ReaderTypes type, final ReaderConnectionTypes connectionType);

    void onPaymentReaderDisconnected(final ReaderTypes type);

    /**
     * indicates that a card has been swiped.
     *
     * @param eventInfo
     */
    void onCardReadSuccess(final SecureCreditCard eventInfo);

    /**
     * CardErrors includes Success, so the wrapped value alone does not prove a failure.
     */
    void onCardReadFailed(final PPError<CardErrors> error);

    /**
     * Despite the parameter name, any CardReaderEvents value arrives here, including non-error
     * ones such as CardInserted or ChargedBattery.
     */
    void onCardReaderEvent(final PPError<CardReaderEvents> cardReaderError);

    // called when a ChipAndPin payment decision has to be made
    void onSelectPaymentDecision (final List<ChipAndPinDecisionEvent> decisionEvents);
}
