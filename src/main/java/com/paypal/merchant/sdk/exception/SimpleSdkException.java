/*
 * Unchecked, with the message as its only content; it stores no code and no cause.
 */
package com.paypal.merchant.sdk.exception;

/** A failure inside the SDK that carries only a message. */
public class SimpleSdkException extends RuntimeException {
    public SimpleSdkException(String message) {
        super(message);
    }
}
