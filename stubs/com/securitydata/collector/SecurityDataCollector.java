/*
 * Stand-in for the device security-data collector library whose version and data the device
 * requests (DeviceInterrogationRequest, DeviceAuthenticateUserRequest) send as auxiliary data. It
 * reports its own version and collects nothing.
 */
package com.securitydata.collector;

public final class SecurityDataCollector {

    private static final SecurityDataCollector INSTANCE = new SecurityDataCollector();

    public static SecurityDataCollector getInstance() {
        return INSTANCE;
    }

    public String getLibraryVersion() {
        return "stand-in-1.0";
    }

    /** The collected data as JSON text; the stand-in collects none. */
    public Object getAdditionalData() {
        return "{}";
    }
}
