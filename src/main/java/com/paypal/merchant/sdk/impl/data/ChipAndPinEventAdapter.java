/*
 * Exposes a card reader's CardInfo as a ChipAndPinDecisionEvent by passing the application id and
 * label through to it, while keeping the wrapped CardInfo reachable for callers that need the raw
 * data.
 */
package com.paypal.merchant.sdk.impl.data;

import com.paypal.merchant.sdk.bond.protocol.CardInfo;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;

public class ChipAndPinEventAdapter implements ChipAndPinDecisionEvent {

    private CardInfo applicationData;

    /**
     * The getters dereference applicationData, so the argument must be non-null.
     */
    public ChipAndPinEventAdapter(CardInfo applicationData) {
        this.applicationData = applicationData;
    }

    @Override
    public String getAid() {
        return applicationData.getAid();
    }

    @Override
    public String getApplicationLabel() {
        return applicationData.getApplicationLabel();
    }

    public CardInfo getApplicationData() {
        return applicationData;
    }
}
