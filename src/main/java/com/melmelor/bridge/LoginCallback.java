package com.melmelor.bridge;

/**
 * Answer of ClientFunctions.helpContract: the new session token, or null when none was given.
 */
public interface LoginCallback {
    void callback(String token);
}
