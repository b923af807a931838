/** Stand-in for TakePhoto (org.devio.takephoto), not served here: the result handed to takeSuccess/takeFail. */
package org.devio.takephoto.model;

public class TResult {
    private final TImage image;

    public TResult(TImage image) {
        this.image = image;
    }

    public TImage getImage() {
        return image;
    }
}
