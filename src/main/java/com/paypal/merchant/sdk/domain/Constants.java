package com.paypal.merchant.sdk.domain;

/**
 * Shared constant values and enums for the domain package.
 */
public class Constants {
    /**
     * Constant to display for other label for card
     */
    public static final String OTHER_LABEL = "OTHER";
    public static final String EMPTY = "";

    /**
     * Reader Manager connection status
     */
    public enum ReaderConnectionStatus {
        NoReaderAvailable,
        Disconnected,
        AvailableButNotConnected,
        AvailableButNotSupported,
        Connected
    }

    /**
     * Enumeration for Card brands.
     */
    public static enum CardBrand {
        Visa,
        MasterCard,
        Amex,
        DiscoverCard
    }

    /**
     * Distinguishes a magnetic stripe read from a chip card read.
     */
    public static enum CardSecurityType {
        StandardMagStripe,
        ChipAndPin
    }
}
