/*
 * An unchecked exception for service failures that stores the error code and long message
 * permanently and lets the error type be attached later through setErrorDetails. Every constructor
 * ends in the four-argument one that takes an ErrorType and sets the fields.
 */
package com.paypal.merchant.sdk.exception;

import com.paypal.merchant.sdk.core.ErrorCodeMapper;
import com.paypal.merchant.sdk.service.ServiceResponse;

/**
 * A failed call to a PayPal service: the server's error code, a short message, an optional long
 * message and, once mapped by ErrorCodeMapper, the error type.
 */
public class ServiceException extends RuntimeException {
    private final String errorCode;
    private final String longMessage;
    /**
     * Not final, so it can be set after construction; it is null until then unless a constructor
     * is given one.
     */
    private ErrorCodeMapper.ErrorType errorDetails;

    public ServiceException(String errorCode, String message, String longMessage) {
        // The cast to ErrorType selects the constructor that stores the fields; a bare null would
        // also match the four-string constructor, and the call would not compile.
        this(errorCode, message, longMessage, (ErrorCodeMapper.ErrorType) null);
    }

    public ServiceException(String errorCode, String message, String longMessage, ErrorCodeMapper.ErrorType errorDetails) {
        super(message);
        this.errorCode = errorCode;
        this.longMessage = longMessage;
        this.errorDetails = errorDetails;
    }

    /** An API error body: errorCode, errorType, message and developerMessage. */
    public ServiceException(String errorCode, String errorType, String message, String developerMessage) {
        // The developer message becomes the long message, and errorDetails starts as null.
        this(errorCode, message, developerMessage, (ErrorCodeMapper.ErrorType) null);
    }

    /** An API error body together with the response that carried it. */
    public ServiceException(ServiceResponse response, String errorCode, String errorType, String message, String developerMessage, Throwable cause) {
        this(errorCode, errorType, message, developerMessage);
        // initCause works only once and only when no cause is already set; the chained
        // constructors set none, so this call succeeds.
        initCause(cause);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getLongMessage() {
        return longMessage;
    }

    public ErrorCodeMapper.ErrorType getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(ErrorCodeMapper.ErrorType errorDetails) {
        this.errorDetails = errorDetails;
    }
}
