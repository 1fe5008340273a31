// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper,
// not served here). The app uses only its two option enums; the crop view itself (interactive UI)
// is not rebuilt, since CropImageActivity here crops without UI.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /** When to show the guideline grid (no UI here, so it has no effect). */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    /** Shape of the crop window. As in the library, the cropped image is a rectangle either way. */
    public enum CropShape {
        RECTANGLE, OVAL
    }
}
