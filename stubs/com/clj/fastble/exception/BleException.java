package com.clj.fastble.exception;

/** Stand-in for FastBle (com.clj.fastble), not served here: the failure reported to the callbacks. */
public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
