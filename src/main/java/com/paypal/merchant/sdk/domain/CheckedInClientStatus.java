/*
 * Maps the server's status strings to constants, each of which holds the text it matches.
 */
package com.paypal.merchant.sdk.domain;

/**
 * The status of a checked-in client's tab, as the server names it.
 */
public enum CheckedInClientStatus {
    eClientStatusUnknown(""),
    eClientStatusOpen("open"),
    eClientStatusClosed("closed");

    private final String status;

    CheckedInClientStatus(String status) {
        this.status = status;
    }

    /**
     * Maps the server's status text (any case) to its constant; anything else is eClientStatusUnknown.
     */
    public static CheckedInClientStatus getEnum(String status) {
        for (CheckedInClientStatus value : values()) {
            // equalsIgnoreCase(null) is false, so a null status falls through to
            // eClientStatusUnknown. "OPEN" matches eClientStatusOpen, and "" matches
            // eClientStatusUnknown's own text.
            if (value.status.equalsIgnoreCase(status)) {
                return value;
            }
        }
        return eClientStatusUnknown;
    }
}
