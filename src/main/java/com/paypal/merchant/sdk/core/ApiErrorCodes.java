/*
 * Holds server error codes as string constants named after their digits, which
 * ErrorCodeMapper.mapError compares, ignoring case, with the code carried by a ServiceException to
 * choose its error type. Each constant's value is exactly the digits in its name.
 */
package com.paypal.merchant.sdk.core;

public class ApiErrorCodes {

    public static final String CODE_580022 = "580022";

    public static final String CODE_600039 = "600039";

    public static final String CODE_600038 = "600038";

    public static final String CODE_580029 = "580029";

    /**
     * Holds the same text as CODE_600039, so any comparison by value treats the two alike; they
     * differ only in which branch of mapError names them.
     */
    public static final String CODE_600039_B = "600039";

    public static final String CODE_600005 = "600005";

    /**
     * Same text as CODE_600002 below and as LegacyErrorCodes.CODE_600002, so a code of 600002
     * matches all three.
     */
    public static final String CODE_600002_B = "600002";

    public static final String CODE_600021 = "600021";

    public static final String CODE_600025 = "600025";

    public static final String CODE_600036 = "600036";

    public static final String CODE_600041 = "600041";

    public static final String CODE_600040 = "600040";

    public static final String CODE_600042 = "600042";

    public static final String CODE_600006 = "600006";

    public static final String CODE_600035 = "600035";

    public static final String CODE_600009 = "600009";

    public static final String CODE_600010 = "600010";

    public static final String CODE_600030 = "600030";

    public static final String CODE_600037 = "600037";

    public static final String CODE_600012 = "600012";

    public static final String CODE_600020 = "600020";

    public static final String CODE_600002 = "600002";

    public static final String CODE_600029 = "600029";

    public static final String CODE_600026 = "600026";

    public static final String CODE_600028 = "600028";

    public static final String CODE_600027 = "600027";

    public static final String CODE_600031 = "600031";

    public static final String CODE_600032 = "600032";

    public static final String CODE_600033 = "600033";

    public static final String CODE_600034 = "600034";

    public static final String CODE_600008 = "600008";

    public static final String CODE_600001 = "600001";

    public static final String CODE_580031 = "580031";

    public static final String CODE_600024 = "600024";
}
