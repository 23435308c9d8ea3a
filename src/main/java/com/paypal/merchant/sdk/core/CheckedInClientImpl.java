/*
 * Holds one checked-in client's status, id, dates, location, name and photo link. Instances come
 * from create, which parses the status and a creation date string. The setters then fill in the
 * rest, parsing date strings in the US short date-time style. copy returns an independent
 * duplicate whose Date fields are new objects.
 */
package com.paypal.merchant.sdk.core;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInClientStatus;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class CheckedInClientImpl implements CheckedInClientSetter, CheckedInClient{
    private CheckedInClientStatus status;
    private String checkInId;
    private Date createDate;
    private Date updateDate;
    private Date expiryDate;
    private String locationId;
    private String clientsName;
    private String photoUrl;

    @Override
    public CheckedInClient copy() {
        // The private one-argument constructor keeps the id and sets the status to unknown; the
        // real status is copied on the next line.
        CheckedInClientImpl result = new CheckedInClientImpl(getCheckInId());
        result.status = status;
        result.locationId = locationId;
        result.clientsName = clientsName;
        // Each Date is rebuilt from its milliseconds, so changing a date in the copy does not
        // alter the original; a null date stays null.
        result.createDate = createDate == null ? null : new Date(createDate.getTime());
        result.updateDate = updateDate == null ? null : new Date(updateDate.getTime());
        result.expiryDate = expiryDate == null ? null : new Date(expiryDate.getTime());
        result.photoUrl = photoUrl;
        return result;
    }

    @Override
    public CheckedInClientStatus getStatus() {
        return status;
    }

    @Override
    public String getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public String getClientsName() {
        return clientsName;
    }

    @Override
    public String getCheckInId() {
        return checkInId;
    }

    @Override
    public Date getExpiryDate() {
        // Returns the stored Date itself, so a caller that changes it changes this client.
        return expiryDate;
    }

    private CheckedInClientImpl(String checkInId) {
        this.status = CheckedInClientStatus.eClientStatusUnknown;
        this.checkInId = checkInId;
    }

    /**
     * Reached only through create. Text that does not match the US short date-time pattern leaves
     * createDate null, while status and id are still set.
     */
    private CheckedInClientImpl(String status, String checkInId, String createDate) {
        this.status = CheckedInClientStatus.getEnum(status);
        this.checkInId = checkInId;
        try {
            // The server writes dates in the short date-time style of the US locale, whatever the
            // device's locale. Trailing text after a parsable prefix is ignored.
            this.createDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US).parse(createDate);
        } catch (ParseException e) {
            // an unparsable date leaves the field unset
        }
    }

    @Override
    public void setExpiryDate(String expiryDate) {
        try {
            // Uses the same format as the constructor.
            this.expiryDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US).parse(expiryDate);
        } catch (ParseException e) {
            // an unparsable date leaves the field unchanged
        }
    }

    @Override
    public void setUpdateDate(String updateDate) {
        try {
            this.updateDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US).parse(updateDate);
        } catch (ParseException e) {
            // an unparsable date leaves the field unchanged
        }
    }

    @Override
    public void setClientsName(String name) {
        this.clientsName = name;
    }

    @Override
    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /**
     * Not part of CheckedInClientSetter, so code that holds only the setter interface cannot set
     * the photo link.
     */
    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public static CheckedInClientImpl create(String status, String checkInId, String createDate) {
        return new CheckedInClientImpl(status, checkInId, createDate);
    }
}
