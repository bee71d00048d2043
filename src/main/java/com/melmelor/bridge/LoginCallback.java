package com.melmelor.bridge;

/**
 * Answer of ClientFunctions.helpContract: the new session token.
 */
public interface LoginCallback {
    void callback(String token);
}
