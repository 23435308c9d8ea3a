/*
 * Generic over the result type T and the error type E.
 */
package com.paypal.merchant.sdk.domain;

/**
 * Receives the result of an asynchronous SDK call: onSuccess with the value or onError with the
 * error.
 */
public interface DefaultResponseHandler<T, E> {

    void onSuccess(T response);

    void onError(E error);
}
