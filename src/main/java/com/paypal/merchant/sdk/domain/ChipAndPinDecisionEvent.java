/*
 * Gives only the application identifier and its display label, the two values used to choose an
 * application.
 */
package com.paypal.merchant.sdk.domain;

/**
 * One card application offered for choice during a chip payment
 * (CardReaderListener.onSelectPaymentDecision, CardReaderManager.providePaymentDecision).
 */
public interface ChipAndPinDecisionEvent {

    String getAid();

    String getApplicationLabel();
}
