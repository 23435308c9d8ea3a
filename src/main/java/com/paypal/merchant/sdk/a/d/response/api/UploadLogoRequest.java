package com.paypal.merchant.sdk.a.d.response.api;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceRequest;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import android.util.Base64;

/**
 * This class is responsible for uploading a logo for a merchant location.
 */
public class UploadLogoRequest extends BearerAuthRequest {

    private Bitmap logo;
    private String locationId;

    /**
     * Constructor for the request
     */
    public UploadLogoRequest(String locationId, Bitmap logo) {
        this.locationId = locationId;
        this.logo = logo;
    }

    /**
     * Adds the multipart content type to the inherited headers.
     */
    @Override
    public Map<String, String> getHeaders() {
        // Requires the map from the parent to be mutable. Any Content-Type the parent set is
        // replaced.
        Map<String, String> headers = super.getHeaders();
        headers.put("Content-Type", "multipart/form-data");
        return headers;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.service.ServiceRequest#getUrl()
     */
    @Override
    public String getUrl() {
        String uploadLogoURL =
                ServerRegistry.getEnvironmentUrl() + "/webapps/hereapi/merchant/v1/locations/%s/logo";
        return String.format(uploadLogoURL, this.locationId);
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

        // The body is the Base64 text of the PNG, rebuilt on each call.
        return encodeLogo();
    }

    /**
     * Encodes the logo as a PNG in Base64.
     */
    @SuppressLint("NewApi")
    public String encodeLogo() {
        ByteArrayOutputStream toByteOut = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored. A null logo throws
        // NullPointerException.
        this.logo.compress(Bitmap.CompressFormat.PNG, 100, toByteOut);

        return Base64.encodeToString(toByteOut.toByteArray(), 0);
    }
}
