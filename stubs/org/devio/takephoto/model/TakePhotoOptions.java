/**
 * Stand-in for TakePhoto (org.devio.takephoto), not served here: picking options. Only the
 * system picker exists here, which is what withOwnGallery(false) asks for; correctImage turns
 * the picture upright by its EXIF orientation.
 */
package org.devio.takephoto.model;

public class TakePhotoOptions {
    private boolean withOwnGallery, correctImage;

    public boolean isWithOwnGallery() {
        return withOwnGallery;
    }

    public boolean isCorrectImage() {
        return correctImage;
    }

    public void setCorrectImage(boolean correctImage) {
        this.correctImage = correctImage;
    }

    public static class Builder {
        private final TakePhotoOptions options = new TakePhotoOptions();

        public Builder setWithOwnGallery(boolean withOwnGallery) {
            options.withOwnGallery = withOwnGallery;
            return this;
        }

        public TakePhotoOptions create() {
            return options;
        }
    }
}
