/*
 * Holds further server error codes as string constants, most of which ErrorCodeMapper.mapError
 * tests. Each value is the digits in its name.
 */
package com.paypal.merchant.sdk.core;

public class LegacyErrorCodes {
    public static final String CODE_0 = "0";

    public static final String CODE_520002 = "520002";
    public static final String CODE_520003 = "520003";

    public static final String CODE_570065 = "570065";
    /**
     * CODE_580022_A and CODE_580022_B hold the same text, as does ApiErrorCodes.CODE_580022.
     */
    public static final String CODE_580022_A = "580022";
    public static final String CODE_580022_B = "580022";
    public static final String CODE_580031 = "580031";
    public static final String CODE_600001 = "600001";
    public static final String CODE_600002 = "600002";
    public static final String CODE_600013 = "600013";
    public static final String CODE_600018 = "600018";
    public static final String CODE_600020 = "600020";
    public static final String CODE_600025 = "600025";
    public static final String CODE_600043 = "600043";
}
