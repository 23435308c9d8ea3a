/*
 * Holds CAL settings as plain mutable fields with no validation or defaults beyond Java's, so the
 * strings start null and both flags start false. Setters store whatever they are given, null
 * included. The fields are neither volatile nor synchronized, so a value set on one thread is only
 * guaranteed visible on another through some other happens-before edge, such as handing the object
 * over under a lock.
 */
package com.paypal.merchant.sdk.a.d.thread;

/**
 * A collection of runtime settings for the CAL logging service.
 */
public class CalConfig {
    private String clientId;
    private String clientSecret;
    private String merchantId;
    private String deviceId;
    private String appVersion;
    private String sessionId;
    private String locale;
    private String userAgent;
    private String region;
    private boolean verbose;
    /**
     * Both request classes build their URLs from ServerRegistry rather than from this value.
     */
    private String endpoint;
    /**
     * Starts false, so both request builders skip counter updates and debug logging until
     * setLoggingEnabled(true) is called. It is separate from the CalLogger.loggingEnabled
     * constant, which this class never reads.
     */
    private boolean loggingEnabled;
    private String token;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * @return the clientSecret
     */
    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * @param clientSecret
     *            the clientSecret to set
     */
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Read on every getBody call and again for each event while the payload is built, so toggling
     * it mid-build can leave the message count out of step with the request count.
     */
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
}
