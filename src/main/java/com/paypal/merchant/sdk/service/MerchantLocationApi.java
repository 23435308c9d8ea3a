/*
 * Every call but the two location-update switches reports through a ResultCallback of its own
 * result type. Logo upload, fetch and delete all yield a MerchantLogo, and both nearby-merchant
 * searches take a latitude and longitude and yield a MerchantList, the second adding keywords.
 * Checked-in locations and checked-in clients come back as lists.
 */
package com.paypal.merchant.sdk.service;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.impl.data.AuthRequest;
import com.paypal.merchant.sdk.impl.data.LimitsConfig;
import com.paypal.merchant.sdk.impl.data.MerchantList;

import java.util.List;

/**
 * The merchant's status, identity, locations, check-ins and logo on the server (CheckInManager).
 * Each result reaches the callback's onResult.
 */
public interface MerchantLocationApi {

    void getMerchantInfo(ResultCallback<LimitsConfig> callback);

    void checkIn(double lat, double lon, String taxId, ResultCallback<CheckedInMerchantLocation> callback);

    void checkOut(ResultCallback<Boolean> callback);

    void getCheckedInLocations(ResultCallback<List<CheckedInMerchantLocation>> callback);

    /**
     * The start and stop calls take no callback and return nothing, so their effect shows only
     * through later calls.
     */
    void startLocationUpdates();

    void stopLocationUpdates();

    void uploadLogo(Bitmap logo, ResultCallback<MerchantLogo> callback);

    void getLogo(ResultCallback<MerchantLogo> callback);

    void deleteLogo(ResultCallback<MerchantLogo> callback);

    void getCheckedInClients(ResultCallback<List<CheckedInClient>> callback);

    void getUserInfo(ResultCallback<AuthRequest> callback);

    void findNearbyMerchants(double lat, double lon, ResultCallback<MerchantList> callback);

    void searchNearbyMerchants(double lat, double lon, String keywords, ResultCallback<MerchantList> callback);
}
