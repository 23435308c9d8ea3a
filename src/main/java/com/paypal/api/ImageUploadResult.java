/*
 * Holds the image identifier filled from an image upload response.
 */
package com.paypal.api;

public class ImageUploadResult extends ReflectiveModel {
    public String imageId;
}
