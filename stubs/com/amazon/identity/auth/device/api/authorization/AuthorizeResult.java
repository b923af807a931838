package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for Login with Amazon (com.amazon.identity.auth.device), not served here: the result
 * of a completed sign-in. The stand-in never signs in, so none is ever made.
 */
public class AuthorizeResult {

    private final String clientId;

    public AuthorizeResult(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
