/** Stand-in for TakePhoto (org.devio.takephoto), not served here: a failed take or crop; its message goes to takeFail. */
package org.devio.takephoto.model;

public class TException extends Exception {
    public TException(String message) {
        super(message);
    }
}
