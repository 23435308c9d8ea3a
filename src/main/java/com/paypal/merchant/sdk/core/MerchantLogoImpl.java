/*
 * Pairs a logo status string, fixed at construction, with a bitmap that may be set afterwards. The
 * bitmap is stored and returned by reference and stays null until it is set.
 */
package com.paypal.merchant.sdk.core;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.MerchantLogo;

public class MerchantLogoImpl implements MerchantLogo {

    private String status;
    private Bitmap merchantLogo;

    public MerchantLogoImpl(String status) {
        this.status = status;
    }

    @Override
    public String getStatus() {
        return status;
    }

    public void setMerchantLogo(Bitmap merchantLogo) {
        this.merchantLogo = merchantLogo;
    }

    @Override
    public Bitmap getMerchantLogo() {
        return merchantLogo;
    }
}
