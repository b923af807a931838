package com.amazon.identity.auth.device;

/**
 * Stand-in for Login with Amazon (com.amazon.identity.auth.device), not served here: the error a
 * sign-in or profile request reports.
 */
public class AuthError extends Exception {

    public AuthError(String message) {
        super(message);
    }
}
