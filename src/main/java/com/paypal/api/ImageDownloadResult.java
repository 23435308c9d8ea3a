package com.paypal.api;

/**
 * Represents the image download result value returned from the RetrieveImage method.
 */
public class ImageDownloadResult extends ReflectiveModel {
    /**
     * Can stay null when the image request fails with an IOException.
     */
    public byte[] imageBytes;
}
