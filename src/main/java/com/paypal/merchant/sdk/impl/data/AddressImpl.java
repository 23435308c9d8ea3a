package com.paypal.merchant.sdk.impl.data;

import com.paypal.merchant.sdk.domain.Address;

import java.io.Serializable;

public class AddressImpl implements Address, Serializable {

    /**
     * Collects address values across chained setter calls; each setter stores its argument and
     * returns this. The builder keeps its values after build, so calling build again gives a new,
     * separate AddressImpl holding the same values.
     */
    public static class AddressBuilder implements Builder {

        @Override
        public Address build() {
            // Stays null unless every required field is present, so callers must check the
            // returned reference.
            Address result = null;

            if (!(line1 == null || city == null || state == null
                    || countryCode == null || postalCode == null)) {
                // Created only after validation passes, so a half-filled address never leaves
                // build.
                Address address = new AddressImpl();
                address.setLine1(line1);
                address.setLine2(line2);
                address.setCity(city);
                address.setState(state);
                address.setCountryCode(countryCode);
                address.setPostalCode(postalCode);
                address.setPhoneNumber(phoneNumber);
                result = address;
            }
            return result;
        }

        @Override
        public Builder setLine1(String line1) {
            this.line1 = line1;
            return this;
        }

        @Override
        public Builder setLine2(String line2) {
            this.line2 = line2;
            return this;
        }

        @Override
        public Builder setCity(String city) {
            this.city = city;
            return this;
        }

        @Override
        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        @Override
        public Builder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        @Override
        public Builder setPostalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        @Override
        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        private String line1;
        private String line2;
        private String city;
        private String state;
        private String countryCode;
        private String postalCode;
        private String phoneNumber;
    }

    /**
     * Private, so code outside this class obtains instances only through AddressBuilder.build.
     */
    private AddressImpl() {
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getLine1() {
        return this.line1;
    }

    @Override
    public void setLine1(String line1) {
        this.line1 = line1;
    }

    @Override
    public String getLine2() {
        return this.line2;
    }

    @Override
    public void setLine2(String line2) {
        this.line2 = line2;
    }

    @Override
    public String getCity() {
        return this.city;
    }

    @Override
    public void setCity(String city) {
        this.city = city;

    }

    @Override
    public String getState() {
        return this.state;
    }

    @Override
    public void setState(String state) {
        this.state = state;

    }

    @Override
    public String getCountryCode() {
        return this.countryCode;
    }

    @Override
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;

    }

    @Override
    public String getPostalCode() {
        return this.postalCode;
    }

    @Override
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }



    @Override
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Has no counterpart in the builder; only setId writes it.
     */
    private String id;
    private String line1;
    private String line2;
    private String city;
    private String state;
    private String countryCode;
    private String postalCode;
    private String phoneNumber;

}
