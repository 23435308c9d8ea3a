/*
 * Builds an authorized POST that creates a merchant location, sending JSON assembled from a
 * Merchant, coordinates and an optional display message. The constructor only stores its
 * arguments. getBody reads the merchant's fields on each call, so the body reflects the merchant's
 * state at send time. Optional fields are left out of the JSON when null, and the address is
 * nested as its own object.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for making a CreateLocation Request.
 */
public class CreateLocationRequest extends BearerAuthRequest {

    /**
     * Must be non-null and have a non-null address, since getBody dereferences both without
     * checks.
     */
    private Merchant merchant;
    private double latitude;
    private double longitude;
    private String displayMessage;

    /**
     * Creates a request for one single location.
     *
     * @param merchant       - The merchant whose location is created.
     * @param latitude       - The latitude of the location where the merchant is currently situated.
     * @param longitude      - The longitude of the location where the merchant is currently situated.
     * @param displayMessage - The display message for the merchant location
     */
    public CreateLocationRequest(Merchant merchant, double latitude, double longitude, String displayMessage) {
        this.merchant = merchant;
        this.latitude = latitude;
        this.longitude = longitude;
        this.displayMessage = displayMessage;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getUrl()
     */
    @Override
    public String getUrl() {
        return ServerRegistry.getEnvironmentUrl() + "/webapps/hereapi/merchant/v1/locations";
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getMethod()
     */
    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.POST;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getBody()
     */
    @Override
    public String getBody() {

        JSONObject request = new JSONObject();

        // A JSONException stops filling at the failing key, but the partly built object is still
        // logged and returned as the body.
        try {
            // JSONObject.put with a null value removes the key, so a null business name or
            // internal name is simply absent from the body.
            request.put("name", this.merchant.getBusinessName());
            request.put("latitude", this.latitude);
            request.put("longitude", this.longitude);
            // Mobility and availability are sent by their getName value, and only when the
            // merchant has them set.
            if (null != this.merchant.getMobilityType()) {
                request.put("mobility", this.merchant.getMobilityType().getName());
            }
            request.put("internalName", this.merchant.getInternalName());
            if (null != this.merchant.getPhoneNumber()) {
                request.put("phoneNumber", this.merchant.getPhoneNumber());
            }
            // Every request carries tabType with the constant value standard.
            request.put("tabType", "standard");
            if (null != this.merchant.getAvailabilityType()) {
                request.put("availability", this.merchant.getAvailabilityType().getName());
            }
            if (null != this.displayMessage) {
                request.put("displayMessage", this.displayMessage);
            }

            JSONObject merchantAddress = new JSONObject();
            Address address = this.merchant.getAddress();

            merchantAddress.put("line1", address.getLine1());
            String line2 = address.getLine2();
            // line2 is omitted when it is null, empty or only whitespace, so "  " is not sent
            // while "Unit 4" is.
            if (line2 != null && !line2.trim().equalsIgnoreCase("")) {
                merchantAddress.put("line2", line2);
            }
            merchantAddress.put("city", address.getCity());
            merchantAddress.put("state", address.getState());
            merchantAddress.put("postalCode", address.getPostalCode());
            // The address's country code is sent under the key country.
            merchantAddress.put("country", address.getCountryCode());

            request.put("address", merchantAddress);

        } catch (JSONException e) {
            SdkLog.error("PPHSDK", "Encountered exception while setting the JSON request.");
        }

        // The full body, including address and phone number, is written to the debug log before it
        // is returned.
        SdkLog.debug("PPHSDK", request.toString());
        return request.toString();
    }


}
