/*
 * Describes the selling merchant: business name, logo URL, address and currency, with email and
 * phone passed to UserProfile, plus an internal name and mobility and availability types set at
 * construction. The constructor reads the Android device id through SDKCore's context, so that
 * context must exist when a merchant is created. Payment limits, allowed payment types and
 * merchant status stay null until applyPaymentSettings fills them from a LimitsConfig, and
 * merchantId and the checked-in location are set only through their setters.
 */
package com.paypal.merchant.sdk.impl.data;

import android.provider.Settings;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.currency.StringUtils;
import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PaymentLimits;

import java.util.Currency;
import java.util.List;

public class MerchantImpl extends UserProfile implements Merchant {

    private String businessName;
    private String logoUrl;
    private Address address;
    private Currency merchantCurrency;
    private PaymentLimits paymentLimits;
    private String merchantId;
    private CheckedInMerchantLocation checkedInMerchant;
    private String internalName;
    private MobilityTypeEnum mobilityType;
    private AvailabilityTypeEnum availabilityType;
    private List<String> allowedPaymentTypes;
    private String merchantStatus;

    /**
     * Creates a new seller for use in generated invoices.
     *
     * @param businessName    Company name for recipients of an invoice from this seller.
     * @param logoImageUrl    External URL of the image to serve a logo for
     *                        this seller.
     * @param businessAddress The address to be shown to recipients as the
     *                        seller's.
     * @param sellerEmail     The contact address for recipients of invoices from
     *                        this seller.
     */
    public MerchantImpl(String businessName, String logoImageUrl, Address businessAddress, String sellerEmail, Currency merchantCurrency, String phoneNumber) {
        // Email and phone number are handed to UserProfile; the other values are kept here.
        super(sellerEmail, phoneNumber);

        // The internal name comes from the device's ANDROID_ID, so merchants built on the same
        // device share it; the business name is used only when that id is null or empty by
        // StringUtils.isEmpty.
        String androidIdStr = Settings.Secure.getString(
                SDKCore.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        this.businessName = businessName;
        if (androidIdStr != null && !StringUtils.isEmpty(androidIdStr)) {
            this.internalName = androidIdStr;
        } else {
            this.internalName = businessName;
        }
        logoUrl = logoImageUrl;
        this.address = businessAddress;
        this.merchantCurrency = merchantCurrency;
        // New merchants start as MOBILE and OPEN; the setters below can change either.
        this.mobilityType = MobilityTypeEnum.MOBILE;
        this.availabilityType = AvailabilityTypeEnum.OPEN;
    }

    @Override
    public PaymentLimits getPaymentLimits() {
        // Null until applyPaymentSettings runs.
        return paymentLimits;
    }

    @Override
    public String getBusinessName() {
        return businessName;
    }

    @Override
    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    @Override
    public Address getAddress() {
        return this.address;
    }

    @Override
    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public Currency getMerchantCurrency() {
        return this.merchantCurrency;
    }

    @Override
    public void setMerchantCurrency(Currency currency) {
        this.merchantCurrency = currency;
    }

    @Override
    public CheckedInMerchantLocation getCheckedInMerchant() {
        return checkedInMerchant;
    }

    @Override
    public String getInternalName() {
        return this.internalName;
    }

    @Override
    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    @Override
    public MobilityTypeEnum getMobilityType() {
        return mobilityType;
    }

    @Override
    public void setMobilityType(MobilityTypeEnum value) {
        this.mobilityType = value;
    }

    @Override
    public AvailabilityTypeEnum getAvailabilityType() {
        return availabilityType;
    }

    @Override
    public void setAvailabilityType(AvailabilityTypeEnum value) {
        this.availabilityType = value;
    }

    @Override
    public String getMerchantId() {
        return this.merchantId;
    }

    @Override
    public void setMerchantId(String value) {
        this.merchantId = value;
    }

    public void setCheckedInMerchant(CheckedInMerchantLocation checkedInMerchant) {
        this.checkedInMerchant = checkedInMerchant;
    }

    @Override
    public String getMerchantStatus() {
        return merchantStatus;
    }

    @Override
    public List<String> getAllowedPaymentTypes() {
        return allowedPaymentTypes;
    }

    /**
     * Limits are built as CardLimits from the config, its scopes become the allowed payment types
     * and its status becomes merchantStatus; calling this again replaces all three.
     */
    public void applyPaymentSettings(LimitsConfig config) {
        this.paymentLimits = new CardLimits(config);
        allowedPaymentTypes = config.getScopes();
        merchantStatus = config.getStatus();
    }

}
