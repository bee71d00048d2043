package com.melmelor.services.callbacks;

/**
 * Answer of login. phoneNotFound: right credentials, but the account has no phone number.
 */
public interface CallbackLogin {
    void loginCorrect(String token, boolean firstLogin);

    void phoneNotFound(String message);

    void error(String message);
}
