package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.impl.data.CountryCode;

/**
 * PayPalUser
 */
public interface PayPalUser {

    /**
     * Shared account fields for PayPal users. Merchant extends this interface.
     */
    public CountryCode getUserCountry();

    public void setUserCountry(CountryCode usercountry);

    public String getAccountType();

    public void setAccountType(String accountType);

    public String getEmail();

    public void setEmail(String email);

    /**
     * The Paypal payer id
     */
    public String getPayerId();

    public void setPayerId(String payerId);

    /**
     * The phone number of the user
     *
     */
    public String getPhoneNumber();

    public void setPhoneNumber(String phoneNumber);

    public String getFirstName();

    public void setFirstName(String firstName);

    public String getLastName();

    public void setLastName(String lastName);

    public String getFullName();

    /**
     * The setter takes first and last name separately, while getFullName returns a single string.
     */
    public void setFullName(String firstName, String lastName);

    /**
     * @return true if the user is in a non-full mobile country
     */
    public boolean isNonFullMobileCountry();

    /**
     * @return true if the user is in a commercial country
     */
    public boolean isInCommercialCountry();
}
