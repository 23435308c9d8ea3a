package com.paypal.merchant.sdk.core;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;

import java.io.Serializable;

/**
 * Keeps the status and other details of a checked-in merchant location.
 */
public class CheckedInMerchantLocationImpl implements CheckedInMerchantLocation, Serializable {
    /**
     * Dates stay as the strings supplied and are never parsed.
     */
    private String status;
    /**
     * Latitude and longitude read 0.0 until set, and the setters do no range check.
     */
    private double latitude;
    private double longitude;
    private String locationId;
    private String createDate;
    private String updateDate;
    /**
     * The bitmap is held by reference, not copied, so later changes to it show through
     * getMerchantLogo. A serialized location (in a transaction record) leaves it out.
     */
    private transient Bitmap merchantLogo;

    @Override
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public void setMerchantLogo(Bitmap merchantLogo) {
        this.merchantLogo = merchantLogo;
    }

    @Override
    public Bitmap getMerchantLogo() {
        return merchantLogo;
    }
}
