/*
 * Lets code fill in a checked-in client's fields after creation; the two date setters take
 * unparsed strings.
 */
package com.paypal.merchant.sdk.core;

/**
 * Setters for fields of a CheckedInClient.
 */
public interface CheckedInClientSetter {

    public void setExpiryDate(String expiryDate);

    public void setUpdateDate(String updateDate);

    public void setClientsName(String name);

    public void setLocationId(String locationId);

}
