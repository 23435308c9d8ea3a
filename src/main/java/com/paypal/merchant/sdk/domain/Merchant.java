/*
 * Describes the seller of an invoice by extending PayPalUser with business details (name, logo,
 * address, currency, internal name, merchant id), payment limits, allowed payment types and a
 * checked-in location. Two nested enums tag a merchant's mobility and availability, and each
 * constant carries the lowercase text its getName() returns.
 */
package com.paypal.merchant.sdk.domain;

import java.util.Currency;
import java.util.List;

/**
 * Merchant
 */
public interface Merchant extends PayPalUser {

    /**
     * getName() gives the lowercase form while name() keeps the constant's spelling:
     * MOBILE.getName() is "mobile" and MOBILE.name() is "MOBILE".
     */
    public static enum MobilityTypeEnum {
        MOBILE("mobile"),
        FIXED("fixed");

        private String name;

        private MobilityTypeEnum(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Same pattern as MobilityTypeEnum: CLOSED.getName() returns "closed". No lookup from text
     * back to a constant is defined here.
     */
    public static enum AvailabilityTypeEnum {
        OPEN("open"),
        CLOSED("closed");

        private String name;

        private AvailabilityTypeEnum(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Payment limits for the merchant
     */
    PaymentLimits getPaymentLimits();

    /**
     * The merchant status
     */
    String getMerchantStatus();

    /**
     * The allowed payment types for this merchant
     */
    List<String> getAllowedPaymentTypes();

    String getBusinessName();

    void setBusinessName(String businessName);

    String getLogoUrl();

    void setLogoUrl(String logoUrl);

    Address getAddress();

    void setAddress(Address address);

    Currency getMerchantCurrency();

    void setMerchantCurrency(Currency currency);

    CheckedInMerchantLocation getCheckedInMerchant();

    /**
     * Internal merchant name given to the merchants
     */
    String getInternalName();

    void setInternalName(String internalName);

    MobilityTypeEnum getMobilityType();

    void setMobilityType(MobilityTypeEnum mobilityType);

    AvailabilityTypeEnum getAvailabilityType();

    void setAvailabilityType(AvailabilityTypeEnum availabilityType);

    String getMerchantId();

    void setMerchantId(String merchantId);
}
