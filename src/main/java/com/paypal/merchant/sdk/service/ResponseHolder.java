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
     * Get the correlation id of the reply
     * @return the correlation id the server sent
     */
    public String getCorrelationId();

    /**
     * Get the complete service response (with headers, etc.)
     * @return the service response
     */
    public ServiceResponse getResponse();

    /**
     * Stores the reply's correlation id on the holder.
     */
    void setCorrelationId(String correlationId);
}
