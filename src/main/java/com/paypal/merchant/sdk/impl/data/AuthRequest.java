package com.paypal.merchant.sdk.impl.data;

public class AuthRequest {
    private String clientId;
    private String redirectUri;
    private String scope;
    private String nonce;
    private boolean fullProfile;
    private AuthType authType;

    public AuthRequest(String clientId, String redirectUri) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return this.scope;
    }

    public String getRedirectUri() {
        return this.redirectUri;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getNonce() {
        return this.nonce;
    }

    /**
     * Only the exact text "true" gives true; "TRUE" or any other value gives false, and a null
     * value throws NullPointerException.
     */
    public void setFullProfile(String value) {
        this.fullProfile = value.equals("true");
    }

    public boolean isFullProfile() {
        return this.fullProfile;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public AuthType getAuthType() {
        return this.authType;
    }

    public static enum AuthType {
        TYPE_OPENID,
        TYPE_MERCHANT_FULL_PROFILE;

        public static AuthType[] allTypes() {
            // Returns a fresh array on each call, so callers may change it without affecting later
            // calls.
            return AuthType.values().clone();
        }

        public static AuthType fromName(String name) {
            // The name must match a constant exactly; an unknown name throws
            // IllegalArgumentException and null throws NullPointerException.
            return Enum.valueOf(AuthType.class, name);
        }
    }
}
