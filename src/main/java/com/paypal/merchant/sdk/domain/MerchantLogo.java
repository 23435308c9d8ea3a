/*
 * A read-only pair: a status string and the logo as an Android Bitmap.
 */
package com.paypal.merchant.sdk.domain;

import android.graphics.Bitmap;

/**
 * The merchant's logo as the server holds it, with the status of the last logo call.
 */
public interface MerchantLogo {

    String getStatus();

    Bitmap getMerchantLogo();
}
