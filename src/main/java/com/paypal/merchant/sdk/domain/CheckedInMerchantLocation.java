/*
 * Read-only: status and dates come as strings, the position as latitude and longitude doubles, and
 * the logo as an Android Bitmap.
 */
package com.paypal.merchant.sdk.domain;

import android.graphics.Bitmap;

/**
 * A location where the merchant is checked in.
 */
public interface CheckedInMerchantLocation {

    String getStatus();

    String getLocationId();

    String getUpdateDate();

    String getCreateDate();

    double getLatitude();

    double getLongitude();

    Bitmap getMerchantLogo();
}
