package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for Login with Amazon (com.amazon.identity.auth.device), not served here: what a
 * cancelled sign-in reports.
 */
public class AuthCancellation {
}
