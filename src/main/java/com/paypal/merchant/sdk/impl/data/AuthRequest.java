/*
 * Carries one user's identity for an authentication step: an id and email fixed at construction,
 * optional given and family names, a full-profile flag parsed from text, and an AuthType from the
 * nested enum. Nothing ties the fields together, so any of the later ones may still be null or
 * false when read.
 */
package com.paypal.merchant.sdk.impl.data;

/**
 * The user info reply (UserInfoResponse): the user's id, email, given name and family name.
 */
public class AuthRequest {
    private String userId;
    private String email;
    private String givenName;
    private String familyName;
    private boolean fullProfile;
    private AuthType authType;

    public AuthRequest(String userId, String email) {
        this.userId = userId;
        this.email = email;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getGivenName() {
        return this.givenName;
    }

    public String getEmail() {
        return this.email;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getFamilyName() {
        return this.familyName;
    }

    /**
     * Only the exact, case-sensitive text "true" sets the flag; "TRUE" or "yes" clear it, and a
     * null value throws NullPointerException.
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
            return AuthType.values().clone();
        }

        public static AuthType fromName(String name) {
            // The name must match a constant exactly, e.g. "TYPE_OPENID"; an unknown name throws
            // IllegalArgumentException.
            return Enum.valueOf(AuthType.class, name);
        }
    }
}
