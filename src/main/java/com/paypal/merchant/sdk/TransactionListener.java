package com.paypal.merchant.sdk;

/**
 * The TransactionListener interface provides callbacks for payment events that occur on a transaction.
 */
public interface TransactionListener {

    /**
     * Stage values that listeners read through PaymentEvent.getEventType().
     */
    public static enum PaymentEventType {
        Idle,
        GettingPaymentInfo,
        ProcessingPayment
    };

    public static interface PaymentEvent {
        public PaymentEventType getEventType();
    }

    /**
     * Send all registered listeners payment events indicating what stage a transaction is in.
     * @param paymentEvent
     */
    void onPaymentEvent(final PaymentEvent paymentEvent);
}
