/*
 * Pairs an error code of any type T, such as BasicErrors, with optional detail text. The three
 * constructors fill progressively more fields, and the fields they skip stay null.
 */
package com.paypal.merchant.sdk.domain;

public class PPError<T> {

    public enum BasicErrors {
        Success,
        Unknown,
        NotYetImplemented
    }
    private T mErrorCode;
    private String mDetailErrorCode;
    private String mDetailDescription;

    /**
     * Only the code is set, so getDetailedMessage() returns null for errors built this way.
     */
    public PPError(T errorCode) {
        mErrorCode = errorCode;
    }

    public PPError(T errorCode, String detailDescription) {
        mErrorCode = errorCode;
        mDetailDescription = detailDescription;
    }

    public PPError(T errorCode, String detailErrorCode, String detailDescription) {
        mErrorCode = errorCode;
        mDetailErrorCode = detailErrorCode;
        mDetailDescription = detailDescription;
    }

    /**
     * Get the detailed error message.
     */
    public String getDetailedMessage() {
        return mDetailDescription;
    }

    /**
     * A returned error code when a response is bad.
     */
    public T getErrorCode() {
        return mErrorCode;
    }

}
