package com.amazon.identity.auth.device.api;

/**
 * Stand-in for Login with Amazon (com.amazon.identity.auth.device), not served here: the result
 * listener of a request.
 */
public interface Listener<T, U> {

    void onSuccess(T result);

    void onError(U error);
}
