/*
 * Backs the PayPalUser contract with a serializable profile whose email and phone are given at
 * construction and whose other fields are filled by setters. The two country checks read the
 * stored country and hand it to the amount formatter from SDKCore, and each gives its own answer
 * when no country is set. The fields are protected, so subclasses can read and change them
 * directly.
 */
package com.paypal.merchant.sdk.impl.data;

import com.paypal.merchant.sdk.domain.PayPalUser;
import com.paypal.merchant.sdk.core.SDKCore;

import java.io.Serializable;

public class UserProfile implements PayPalUser, Serializable {
    protected String phoneNumber;
    protected String email;
    protected String payerId;
    protected String firstName;
    protected String lastName;
    protected String middleName;
    protected boolean emailVerified;
    protected String accountType;
    protected CountryCode userCountry;

    public UserProfile(String email, String phone) {
        this.email = email;
        this.phoneNumber = phone;
    }

    @Override
    public CountryCode getUserCountry() {
        return userCountry;
    }

    @Override
    public void setUserCountry(CountryCode userCountry) {
        this.userCountry = userCountry;
    }

    @Override
    public String getAccountType() {
        return accountType;
    }

    @Override
    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getPayerId() {
        return payerId;
    }

    @Override
    public void setPayerId(String payerId) {
        this.payerId = payerId;
    }

    @Override
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getFullName() {
        // Joins the names with one space and does not check for null, so first name "Ann" with no
        // last name gives "Ann null".
        return firstName + " " + lastName;
    }

    @Override
    public void setFullName(String firstName, String lastName) {
        // Sets both names at once, overwriting either one even when the new value is null.
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    public boolean isNonFullMobileCountry() {
        CountryCode country = getUserCountry();
        // With no country the user is treated as not being in a non-full mobile country.
        if (country == null) {
            return false;
        }
        return SDKCore.getAmountFormatter().isNonFullMobileCountry(country);
    }

    @Override
    public boolean isInCommercialCountry() {
        CountryCode country = getUserCountry();
        // Unlike the check above, a missing country counts as a commercial country, so this
        // returns true.
        if (country == null) {
            return true;
        }
        return SDKCore.getAmountFormatter().isCommercialCountry(country);
    }
}
