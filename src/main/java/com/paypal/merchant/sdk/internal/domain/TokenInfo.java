/*
 * A plain holder filled through setters from a token reply. It has no getters, and its fields stay
 * null, or 0 for expiresIn, until they are set.
 */
package com.paypal.merchant.sdk.internal.domain;

/**
 * The tokens of an OAuth token reply (AccessTokenHandler).
 */
public class TokenInfo {

    private String accessToken;
    private String refreshToken;
    private String tokenType;
    private int expiresIn;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }
}
