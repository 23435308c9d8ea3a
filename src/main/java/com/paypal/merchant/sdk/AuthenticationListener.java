/*
 * One callback with no arguments: the listener gets no reason and no token with the event.
 */
package com.paypal.merchant.sdk;

/**
 * Registered with PayPalHereSDK.registerAuthenticationListener; told when the server rejects the
 * merchant's token.
 */
public interface AuthenticationListener {

    void onInvalidToken();
}
