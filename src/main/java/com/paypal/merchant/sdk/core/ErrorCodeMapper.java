/*
 * Turns the error code carried by a ServiceException into an ErrorType stored on that same
 * exception. mapError compares the code, ignoring case, against constants from this class,
 * ApiErrorCodes and LegacyErrorCodes in a fixed order. It tests the 01xxx codes first (connect,
 * airplane-mode, timeout, in-flight and token errors), then six-digit server codes for input,
 * account, invoice, payment, card, OAuth, tab and location failures. A code that matches nothing
 * gets ServiceError. ErrorType offers allValues and parse for moving between the enum and its
 * names.
 */
package com.paypal.merchant.sdk.core;

import com.paypal.merchant.sdk.exception.ServiceException;

public class ErrorCodeMapper {
    /**
     * Changes and returns the exception passed in, so callers may ignore the return value or chain
     * it; no new exception is created. The error code must not be null, since the first comparison
     * calls a method on it. For example, a code of 600036 sets InvoiceInvalidId, 01003 sets
     * SocketTimeoutError, and 999999 falls through to ServiceError.
     */
    public static ServiceException mapError(ServiceException ex) {
        String code = ex.getErrorCode();
        // The branches run top to bottom and the first match sets the details. Several constants
        // tested here hold the same text as constants tested earlier (600039, 600002 and 580022
        // each appear more than once), so moving a branch can change which type such a code
        // receives.
        if (code.equalsIgnoreCase(ERROR_01034)) {
            ex.setErrorDetails(ErrorType.UnparsableServerError);
        } else if (code.equalsIgnoreCase(ERROR_01038)) {
            ex.setErrorDetails(ErrorType.ConnectError);
        } else if (code.equalsIgnoreCase(ERROR_01035)) {
            ex.setErrorDetails(ErrorType.AirplaneModeError);
        } else if (code.equalsIgnoreCase(ERROR_01003)) {
            ex.setErrorDetails(ErrorType.SocketTimeoutError);
        } else if (code.equalsIgnoreCase(ERROR_01047)) {
            ex.setErrorDetails(ErrorType.RequestAlreadyInFlight);
        }  else if (code.equalsIgnoreCase(ERROR_01046)) {
            ex.setErrorDetails(ErrorType.NoTokenError);
        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_580022_B)) {
            ex.setErrorDetails(ErrorType.InvalidField);
        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600039)) {
            ex.setErrorDetails(ErrorType.InvalidFieldType);
        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600038)) {
            ex.setErrorDetails(ErrorType.InvalidJson);
        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_580029)) {
            ex.setErrorDetails(ErrorType.MissingField);
        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_600043)) {
            ex.setErrorDetails(ErrorType.InvalidPhoneNumber);
        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_580022_B)) {
            ex.setErrorDetails(ErrorType.DomainBadInput);
        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_600002)) {
            ex.setErrorDetails(ErrorType.InvalidInfo);
        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600005)) {
            ex.setErrorDetails(ErrorType.AccountAlreadyActivated);
        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600021)) {
            ex.setErrorDetails(ErrorType.AccountRestricted);
        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600037) ||
                code.equalsIgnoreCase(LegacyErrorCodes.CODE_570065)) {
            ex.setErrorDetails(ErrorType.InvoiceAlreadyPaid);

        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_580031) || code.equalsIgnoreCase(LegacyErrorCodes.CODE_580031)) {
            ex.setErrorDetails(ErrorType.BadCard);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600008)) {
            ex.setErrorDetails(ErrorType.PayUnknownAddress);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600006)) {
            ex.setErrorDetails(ErrorType.PayUnregisteredAccount);

        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_600001) || code.equalsIgnoreCase(LegacyErrorCodes.CODE_600001)) {
            ex.setErrorDetails(ErrorType.PayError);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600012)) {
            ex.setErrorDetails(ErrorType.PayReturnedReferral);

        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_600020) || code.equalsIgnoreCase(LegacyErrorCodes.CODE_600020)) {
            ex.setErrorDetails(ErrorType.UnsupportedCardType);

        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_600002)) {
            ex.setErrorDetails(ErrorType.PayProcessingFailure);
        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_600025) || code.equalsIgnoreCase(LegacyErrorCodes.CODE_600025)) {
            ex.setErrorDetails(ErrorType.CardDecryptionFailure);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600036)) {
            ex.setErrorDetails(ErrorType.InvoiceInvalidId);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600041)) {
            ex.setErrorDetails(ErrorType.InvoiceMerchantAccountRestricted);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600040)) {
            ex.setErrorDetails(ErrorType.InvoiceMerchantEmailMismatch);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600042)) {
            ex.setErrorDetails(ErrorType.InvoiceMerchantPrimaryEmailNotConfirmed);

        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_600013)) {
            ex.setErrorDetails(ErrorType.FailedToGetInvoiceDetails);

        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_600018)) {
            ex.setErrorDetails(ErrorType.InvoiceCannotBePaid);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600032)) {
            ex.setErrorDetails(ErrorType.OAuthInvalidToken);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600031)) {
            ex.setErrorDetails(ErrorType.OAuthMissingToken);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600033)) {
            ex.setErrorDetails(ErrorType.OAuthScopeFailure);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600034)) {
            ex.setErrorDetails(ErrorType.AsfMissingCertificate);

        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_520003) || code.equalsIgnoreCase(LegacyErrorCodes.CODE_520003)) {
            ex.setErrorDetails(ErrorType.AuthenticationError);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600024)) {
            ex.setErrorDetails(ErrorType.UnsupportedRegion);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600035)) {
            ex.setErrorDetails(ErrorType.TabCircularTab);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600009)) {
            ex.setErrorDetails(ErrorType.TabDisabled);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600030)) {
            ex.setErrorDetails(ErrorType.TabNoFundingSource);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600010)) {
            ex.setErrorDetails(ErrorType.TabNotFound);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600029)) {
            ex.setErrorDetails(ErrorType.LocationAlreadyExists);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600026)) {
            ex.setErrorDetails(ErrorType.LocationClosed);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600039_B)) {
            ex.setErrorDetails(ErrorType.LocationDeleted);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600028)) {
            ex.setErrorDetails(ErrorType.LocationNotFound);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600027)) {
            ex.setErrorDetails(ErrorType.LocationNotOwned);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_600002_B)) {
            ex.setErrorDetails(ErrorType.InvalidLocationUpdate);

        } else if (code.equalsIgnoreCase(LegacyErrorCodes.CODE_520002)) {
            ex.setErrorDetails(ErrorType.InvalidLatitude);

        } else if (code.equalsIgnoreCase(ApiErrorCodes.CODE_580022)) {
            ex.setErrorDetails(ErrorType.InvalidLongitude);

        } else {
            ex.setErrorDetails(ErrorType.ServiceError);
        }
        return ex;
    }

    /**
     * Classifies a service failure for callers of mapError. The order of the constants sets their
     * ordinal values, so inserting a constant shifts the ordinal of every later one.
     */
    public enum ErrorType {
        InvalidField,
        InvalidFieldType,
        InvalidJson,
        InvalidPhoneNumber,
        InvalidInfo,
        DomainBadInput,
        MissingField,
        AccountAlreadyActivated,
        AccountRestricted,
        InvoiceAlreadyPaid,
        BadCard,
        CardDecryptionFailure,
        PayUnknownAddress,
        PayUnregisteredAccount,
        PayError,
        PayReturnedReferral,
        UnsupportedCardType,
        InvoiceInvalidId,
        InvoiceMerchantAccountRestricted,
        InvoiceMerchantEmailMismatch,
        InvoiceMerchantPrimaryEmailNotConfirmed,
        DomainCCDecryptionFailure,
        FailedToGetInvoiceDetails,
        InvoiceCannotBePaid,
        OAuthInvalidToken,
        OAuthMissingToken,
        OAuthScopeFailure,
        AsfMissingCertificate,
        AuthenticationError,
        UnsupportedRegion,
        TabCircularTab,
        TabDisabled,
        TabNoFundingSource,
        TabNotFound,
        LocationAlreadyExists,
        LocationClosed,
        LocationDeleted,
        LocationNotFound,
        LocationNotOwned,
        InvalidLocationUpdate,
        InvalidLatitude,
        InvalidLongitude,
        PayProcessingFailure,
        ServiceError,
        /**
         * These six values are the ones mapError assigns from the 01xxx codes, which it tests
         * before any six-digit code.
         */
        UnparsableServerError,
        ConnectError,
        AirplaneModeError,
        SocketTimeoutError,
        RequestAlreadyInFlight,
        NoTokenError,
        UnknownError,
        UnSupportedOperationError,
        ;

        /**
         * values() already returns a new array, and the clone makes another copy, so callers can
         * change the result without affecting the enum.
         */
        public static ErrorType[] allValues() {
            return values().clone();
        }

        /**
         * Expects the exact constant name, case included: parse("BadCard") returns BadCard,
         * parse("badcard") throws IllegalArgumentException, and a null name throws
         * NullPointerException.
         */
        public static ErrorType parse(String value) {
            return Enum.valueOf(ErrorType.class, value);
        }
    }

    /**
     * Codes in the 01xxx range are compared as strings, so the leading zero matters: "1034" would
     * not match ERROR_01034.
     */
    public static final String ERROR_01030 = "01030";

    /**
     * ERROR_520003 holds the same text as LegacyErrorCodes.CODE_520003, which mapError tests for
     * AuthenticationError, so such a code maps there whichever constant a caller used.
     */
    public static final String ERROR_520003 = "520003";
    public static final String ERROR_570047 = "570047";
    public static final String ERROR_550024 = "550024";

    /**
     * These five codes and ERROR_01046 are the only constants of this class that mapError tests,
     * and it checks them before any server code.
     */
    public static final String ERROR_01034 = "01034";
    public static final String ERROR_01038 = "01038";
    public static final String ERROR_01035 = "01035";
    public static final String ERROR_01003 = "01003";
    public static final String ERROR_01047 = "01047";

    public static final String ERROR_01046 = "01046";

    /**
     * Same text as LegacyErrorCodes.CODE_600002, so a server code of 600002 reaches mapError's
     * InvalidInfo branch first.
     */
    public static final String ERROR_600002 = "600002";

    public static final String ERROR_01001 = "01001";
    public static final String ERROR_01002 = "01002";
    public static final String ERROR_01004 = "01004";
    public static final String ERROR_01005 = "01005";
    public static final String ERROR_01006 = "01006";
    public static final String ERROR_01007 = "01007";
    public static final String ERROR_01008 = "01008";
    public static final String ERROR_01009 = "01009";
    public static final String ERROR_01010 = "01010";
    public static final String ERROR_01011 = "01011";
    public static final String ERROR_01012 = "01012";
    public static final String ERROR_01013 = "01013";
    public static final String ERROR_01014 = "01014";
    public static final String ERROR_01015 = "01015";
    public static final String ERROR_01016 = "01016";
    public static final String ERROR_01017 = "01017";
    public static final String ERROR_01018 = "01018";
    public static final String ERROR_01019 = "01019";
    public static final String ERROR_01020 = "01020";
    public static final String ERROR_01021 = "01021";
    public static final String ERROR_01022 = "01022";
    public static final String ERROR_01023 = "01023";
    public static final String ERROR_01024 = "01024";
    public static final String ERROR_01025 = "01025";
    public static final String ERROR_01026 = "01026";
    public static final String ERROR_01027 = "01027";
    public static final String ERROR_01028 = "01028";
    public static final String ERROR_01029 = "01029";
    public static final String ERROR_01031 = "01031";
    public static final String ERROR_01032 = "01032";
    public static final String ERROR_01033 = "01033";
    public static final String ERROR_01036 = "01036";
    public static final String ERROR_01037 = "01037";
    public static final String ERROR_01039 = "01039";
    public static final String ERROR_01040 = "01040";
    public static final String ERROR_01041 = "01041";
    public static final String ERROR_01042 = "01042";
    public static final String ERROR_01043 = "01043";
    public static final String ERROR_01044 = "01044";
    public static final String ERROR_01045 = "01045";
}
