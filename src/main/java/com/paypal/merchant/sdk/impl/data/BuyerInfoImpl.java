/*
 * Holds a buyer's name, business name, contact details, billing address, shipping and PayPal id.
 * Instances come from the nested builder, whose build always returns a new object and copies every
 * collected value without checking for nulls. Each BuyerInfo.Builder setter delegates to a
 * matching withX method that returns the concrete builder type. isPayPalUser is derived from
 * whether a PayPal id is present, and createEmptyAddress supplies a filler address built through
 * DomainFactory.
 */
package com.paypal.merchant.sdk.impl.data;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.shopping.Shipping;

import java.io.Serializable;

public class BuyerInfoImpl implements BuyerInfo, Serializable {
    private BuyerInfoImpl() {
    }

    @Override
    public Shipping getShipping() {
        return shipping;
    }

    /**
     * Holds values until build; nothing is required, so an untouched builder produces a
     * BuyerInfoImpl with all fields null.
     */
    public static class BuyerInfoBuilder implements BuyerInfo.Builder {

        /**
         * Stores both parts separately; getFullName joins them later.
         */
        @Override
        public BuyerInfo.Builder setFullName(String firstName,
                String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
            return this;
        }

        @Override
        public BuyerInfo.Builder setBusinessName(String name) {
            this.businessName = name;
            return this;
        }

        /**
         * The interface setters and the withX methods write the same fields, so the two styles can
         * be mixed in one chain.
         */
        @Override
        public BuyerInfo.Builder setEmail(String email) {
            return withEmail(email);
        }

        @Override
        public BuyerInfo.Builder setPayPalId(String id) {
            return withPayPalId(id);
        }

        @Override
        public BuyerInfo.Builder setBillingAddress(Address address) {
            return withBillingAddress(address);
        }

        @Override
        public BuyerInfo.Builder setShipping(Shipping shipping) {
            return withShipping(shipping);
        }

        @Override
        public BuyerInfo.Builder setPhoneNumber(String phone) {
            return withPhone(phone);
        }

        /**
         * Performs no validation, unlike AddressBuilder.build, and uses the outer class's setters,
         * including setPayPalId, which is not marked as an interface override.
         */
        @Override
        public BuyerInfo build() {
            BuyerInfoImpl buyerInfo = new BuyerInfoImpl();
            buyerInfo.setFullName(firstName, lastName);
            buyerInfo.setShipping(shipping);
            buyerInfo.setBillingAddress(billingAddress);
            buyerInfo.setEmail(email);
            buyerInfo.setPhone(phone);
            buyerInfo.setBusinessName(businessName);
            buyerInfo.setPayPalId(payPalId);
            return buyerInfo;
        }

        public BuyerInfoBuilder withEmail(String email) {
            this.email = email;
            return this;
        }

        public BuyerInfoBuilder withPayPalId(String payPalId) {
            this.payPalId = payPalId;
            return this;
        }

        public BuyerInfoBuilder withBillingAddress(Address addr) {
            this.billingAddress = addr;
            return this;
        }

        public BuyerInfoBuilder withShipping(Shipping shipping) {
            this.shipping = shipping;
            return this;
        }

        public BuyerInfoBuilder withPhone(String phone) {
            this.phone = phone;
            return this;
        }

        private String firstName;
        private String lastName;
        private String businessName;

        private Shipping shipping;

        private Address billingAddress;

        private String email;

        private String phone;
        private String payPalId;

    }

    @Override
    public void setShipping(Shipping shipping) {
        this.shipping = shipping;
    }

    @Override
    public Address getBillingAddress() {
        return this.billingAddress;
    }

    @Override
    public void setBillingAddress(Address billingAddress) {
        this.billingAddress = billingAddress;
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;

    }

    public static Address createEmptyAddress() {
        Address.Builder addressBuilder = DomainFactory
                .newAddressBuilder();
        addressBuilder.setLine1("Empty address").setCity("San Fransisco")
                .setState("CA").setCountryCode("US").setPostalCode("000000")
                .setPhoneNumber("0000000000");
        return addressBuilder.build();
    }

    @Override
    public String getPhone() {

        return this.phone;
    }

    @Override
    public void setPhone(String phone) {
        this.phone = phone;

    }

    /**
     * True exactly when a PayPal id was set, so a buyer built without withPayPalId or setPayPalId
     * reports false.
     */
    @Override
    public boolean isPayPalUser() {
        return payPalId != null;
    }

    public void setPayPalId(String payPalId) {
        this.payPalId = payPalId;
    }

    /**
     * Concatenates with nothing in between, so "Ann" and "Lee" give "AnnLee", and a null part
     * appears as the text "null".
     */
    @Override
    public String getFullName() {
        return this.firstName + this.lastName;
    }

    @Override
    public void setFullName(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;

    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getBusinessName() {
        return businessName;
    }

    @Override
    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    private Shipping shipping;
    private Address billingAddress;

    private String email;
    private String phone;
    private String payPalId;
    private String firstName;
    private String lastName;
    private String businessName;
}
