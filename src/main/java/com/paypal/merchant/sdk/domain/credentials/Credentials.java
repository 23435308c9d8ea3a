/*
 * A read-only token paired with an AuthMethod, which says which of two schemes, OAUTH or
 * GMADAPTER, the token belongs to.
 */
package com.paypal.merchant.sdk.domain.credentials;

/**
 * The merchant's credentials, handed in by the app through PayPalHereSDK.setCredentials: a token
 * and the way it authenticates.
 */
public interface Credentials {

    AuthMethod getAuthMethod();

    String getToken();

    public static enum AuthMethod {
        OAUTH,
        GMADAPTER
    }
}
