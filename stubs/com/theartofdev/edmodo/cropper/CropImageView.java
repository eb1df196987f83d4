package com.theartofdev.edmodo.cropper;

/**
 * Stand-in for the cropper library's view class (Android-Image-Cropper is not served); only its
 * crop shapes are used.
 */
public class CropImageView {
    public enum CropShape { RECTANGLE, OVAL }
}
