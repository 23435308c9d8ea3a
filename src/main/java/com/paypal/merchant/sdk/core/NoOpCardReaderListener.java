/*
 * Implements the card reader callbacks with empty bodies, so an instance can be registered
 * wherever a CardReaderListener is required without reacting to any reader, card or chip-and-pin
 * event. Subclasses can override just the callbacks they need.
 */
package com.paypal.merchant.sdk.core;

import android.content.Context;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import java.util.List;

/**
 * No-op implementation of Card reader Listener
 */
public class NoOpCardReaderListener implements CardReaderListener {

    private Context context;

    public NoOpCardReaderListener(Context context) {
        this.context = context;
    }

    public void onPaymentReaderConnected(ReaderTypes readerType, ReaderConnectionTypes connectionType) {

    }

    public void onPaymentReaderDisconnected(ReaderTypes readerType) {

    }

    public void onCardReadSuccess(SecureCreditCard secureCreditCard) {

    }

    public void onCardReadFailed(PPError<CardErrors> cardError) {

    }

    public void onCardReaderEvent(PPError<CardReaderEvents> cardReaderEvent) {

    }

    /**
     * Nothing to clear, since no callback here records any state.
     */
    public void reset(){

    }

    /**
     * Always reports no card, which matches getCard returning null.
     */
    protected boolean hasCard(){
        return false;
    }

    protected SecureCreditCard getCard(){
        return null;
    }

    @Override
    public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> applications) {

    }
}
