/*
 * A read-only view of a checked-in customer: it has no setters, copy duplicates it, and the tab's
 * status is given as a CheckedInClientStatus.
 */
package com.paypal.merchant.sdk.domain;

import java.util.Date;

/**
 * A customer checked in at the merchant's location (an open tab), as listed by
 * MerchantManager.getCheckedInClientsList.
 */
public interface CheckedInClient {

    CheckedInClient copy();

    CheckedInClientStatus getStatus();

    String getPhotoUrl();

    String getClientsName();

    String getCheckInId();

    Date getExpiryDate();
}
