/*
 * T is bound to ResponseHolder so the dispatcher can fill whatever holder the caller supplies.
 */
package com.paypal.merchant.sdk.service;

/**
 * The dispatcher's side of a request: it delivers the reply into the holder that getResponse
 * returns, then hands that same holder to onResponse.
 */
public interface ResponseCallback<T extends ResponseHolder> {

    T getResponse();

    void onResponse(T response);
}
