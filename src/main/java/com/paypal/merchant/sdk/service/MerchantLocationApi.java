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

    void getMerchantInfo(ResponseCallback2<LimitsConfig> callback);

    void checkIn(double lat, double lon, String taxId, ResponseCallback2<CheckedInMerchantLocation> callback);

    void checkOut(ResponseCallback2<Boolean> callback);

    void getCheckedInLocations(ResponseCallback2<List<CheckedInMerchantLocation>> callback);

    void startLocationUpdates();

    void stopLocationUpdates();

    void uploadLogo(Bitmap logo, ResponseCallback2<MerchantLogo> callback);

    void getLogo(ResponseCallback2<MerchantLogo> callback);

    void deleteLogo(ResponseCallback2<MerchantLogo> callback);

    void getCheckedInClients(ResponseCallback2<List<CheckedInClient>> callback);

    void getMerchantLocation(ResponseCallback2<AuthRequest> callback);

    void findNearbyMerchants(double lat, double lon, ResponseCallback2<MerchantList> callback);

    void searchNearbyMerchants(double lat, double lon, String keywords, ResponseCallback2<MerchantList> callback);
}
