/*
 * Three stages, initiated, updated and completed, each of which receives a response and an error
 * of the types the caller chooses.
 */
package com.paypal.merchant.sdk.domain;

/**
 * Hears the steps of a long chip-and-PIN terminal operation (connect, software update).
 */
public interface ChipAndPinStatusUpdateHandler<T, E> {

    void onInitiated(T response, E error);

    void onStatusUpdated(T response, E error);

    void onCompleted(T response, E error);
}
