package com.paypal.merchant.sdk;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;

import java.util.List;

/**
 * MerchantManager is responsible for registering/unregistering, checking in and checking-out
 * merchants, get list of checked in merchants
 */
public interface MerchantManager {

    /**
     * Error codes shared by every MerchantManager callback, and also used by
     * PayPalHereSDK.setCredentials. Success is a member, so a PPError of this type does not by
     * itself mean failure. MerchantAlreadyCheckedIn, MerchantNotCheckedIn and
     * RequestAlreadyInFlight name check in and check out states rather than server faults.
     */
    enum MerchantErrors {
        Success,
        NotYetImplemented,
        MerchantAlreadyCheckedIn,
        MerchantNotCheckedIn,
        RequestAlreadyInFlight,
        ServerError,
        NetworkError,
        NetworkTimeout,
        BadConfiguration,
        InvalidCredentials,
        InvalidOperation,
        /**
         * The location codes are separate values; a handler has to match each one it cares about.
         */
        LocationUnknown,
        /**
         * setCredentials reports every failure of its merchant info lookup as Unknown and passes
         * the service message as the error text, so handlers cannot tell network and server
         * failures apart by code there.
         */
        Unknown,
        LocationNotFound,
        LocationNotOwned,
        UnsupportedRegion,
        InvalidLocation
    }

    /**
     * Register a listener for merchant events.
     *
     * @param listener implementation of the merchant listener interface.
     */
    void registerMerchantListener(final MerchantListener listener);

    /**
     * Unregister a listener from receiving merchant events.
     *
     * @param listener implementation of the merchant listener interface
     */
    void unregisterMerchantListener(final MerchantListener listener);

    /**
     * Retrieve a merchant object representing the principal merchant currently using the SDK.
     *
     * @return the principal merchant for the SDK.
     */
    public Merchant getActiveMerchant();

    /**
     * Start using the SDK for accepting payments and running transactions pertaining to this merchant's business.
     *
     * @param locationId the id of the location the merchant checks in at.
     * @param responseCallback when successful, callback returns a Merchant object that should be used for this session's
     *                        economic transactions.
     */
    void checkinMerchant(final String locationId,
                         final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseCallback);

    /**
     * End the use of the SDK with respect to a merchant.
     *
     *  @param responseCallback callback to deliver the result of the operation.
     */
    void checkoutMerchant(final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseCallback);

    /**
     * Obtain the list of checked in clients for a given merchant
     *
     * @param responseCallback
     */
    void getCheckedInClientsList(final DefaultResponseHandler<List<CheckedInClient>, PPError<MerchantErrors>> responseCallback);

    /**
     * Obtain the list of checked in merchant locations on behalf of a given merchant
     *
     * @param responseCallback
     */
    void getCheckedInMerchantLocationsList(final DefaultResponseHandler<List<CheckedInMerchantLocation>, PPError<MerchantErrors>> responseCallback);

    /**
     * Set the logo of the merchant
     *
     * @param merchantLogoBitmap, the Bitmap object of the logo.
     * @param responseCallback,   callback to deliver the result of the operation.
     */
    void setMerchantLogo(Bitmap merchantLogoBitmap,
                         final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseCallback);

    /**
     * Remove the logo of the merchant
     *
     * @param responseCallback, callback to deliver the result of the operation.
     */
    void removeMerchantLogo(final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseCallback);

    /**
     * Retrieve the logo of the merchant
     *
     * @param responseCallback, callback to deliver the result of the operation.
     */
    void getMerchantLogo(final DefaultResponseHandler<Bitmap, PPError<MerchantErrors>> responseCallback);

}
