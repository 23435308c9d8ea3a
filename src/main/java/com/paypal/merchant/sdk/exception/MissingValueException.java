/*
 * Unchecked, so it need not be declared; the message alone says which value is missing.
 */
package com.paypal.merchant.sdk.exception;

/** A value the SDK needs has not been set. */
public class MissingValueException extends RuntimeException {
    public MissingValueException(String message) {
        super(message);
    }
}
