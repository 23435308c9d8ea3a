package com.paypal.merchant.sdk.service;

/**
 * Requestor behavioral requirements
 */
public interface ResponseHolder<S, T> extends ResponseState {

    /**
     * Deliver the service response to the client
     * @param response the service response
     */
    public void deliverResponse(ServiceResponse response);

    /**
     * Get the raw response body
     * @return the response body text
     */
    public String getBodyText();

    /**
     * Get the complete service response (with headers, etc.)
     * @return the service response
     */
    public ServiceResponse getResponse();

    /**
     * Stores an error message on the holder.
     */
    void setError(String error_msg);
}
