/*
 * Defines a mutable address, with a getter and a setter for every field, and the Builder that
 * creates one. The Builder has no id field, so the id can be given only through setId on an
 * address that already exists.
 */
package com.paypal.merchant.sdk.domain;

/**
 * A postal address with an optional phone number. Built through an Address.Builder
 * (DomainFactory.newAddressBuilder).
 */
public interface Address {

    String getId();

    void setId(String id);

    String getLine1();

    void setLine1(String line1);

    String getLine2();

    void setLine2(String line2);

    String getCity();

    void setCity(String city);

    String getState();

    void setState(String state);

    String getCountryCode();

    void setCountryCode(String countryCode);

    String getPostalCode();

    void setPostalCode(String postalCode);

    String getPhoneNumber();

    void setPhoneNumber(String phoneNumber);

    /**
     * Collects the fields of an address; build returns null while line1, city, state, country code
     * or postal code is missing.
     */
    public static interface Builder {
        /**
         * Each setter returns a Builder, so calls can be chained and ended with build.
         */
        Builder setLine1(String line1);

        Builder setLine2(String line2);

        Builder setCity(String city);

        Builder setState(String state);

        Builder setCountryCode(String countryCode);

        Builder setPostalCode(String postalCode);

        Builder setPhoneNumber(String phoneNumber);

        Address build();
    }
}
