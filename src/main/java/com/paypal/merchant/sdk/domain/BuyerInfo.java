/*
 * Describes a buyer as a mutable object together with a Builder, where shipping and the billing
 * address are separate objects. The name is always given as a first and last pair, through
 * setFullName or the Builder, and can be read back whole or in parts.
 */
package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.domain.shopping.Shipping;

/**
 * The buyer of an invoice: name, business, contact, billing address and shipping.
 */
public interface BuyerInfo {

    Shipping getShipping();

    void setShipping(Shipping shipping);

    Address getBillingAddress();

    void setBillingAddress(Address billingAddress);

    String getEmail();

    void setEmail(String email);

    String getPhone();

    void setPhone(String phone);

    /**
     * True when the buyer has a PayPal id.
     */
    boolean isPayPalUser();

    String getFullName();

    void setFullName(String firstName, String lastName);

    String getFirstName();

    String getLastName();

    String getBusinessName();

    void setBusinessName(String businessName);

    /**
     * Collects the buyer's details (DomainFactory.newBuyerInfoBuilder).
     */
    public static interface Builder {
        Builder setFullName(String firstName, String lastName);

        Builder setBusinessName(String name);

        Builder setEmail(String email);

        /**
         * The PayPal id is set only here: BuyerInfo has no getter or setter for it and reflects it
         * only through isPayPalUser.
         */
        Builder setPayPalId(String id);

        Builder setBillingAddress(Address address);

        Builder setShipping(Shipping shipping);

        /**
         * Named setPhoneNumber here, while BuyerInfo itself uses getPhone and setPhone.
         */
        Builder setPhoneNumber(String phone);

        BuyerInfo build();
    }
}
