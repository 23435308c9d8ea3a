/*
 * Unchecked. The message is the origin and the message joined by ": ", so "amount" and "not a
 * number" give "amount: not a number".
 */
package com.paypal.merchant.sdk.exception;

/** A value that does not have the expected form; carries where it was found and what was wrong. */
public class ErrorFormatException extends RuntimeException {
    public ErrorFormatException(String origin, String message) {
        super(origin + ": " + message);
    }
}
