package com.melmelor.services.callbacks;

/**
 * Answer of the logins with an external token.
 */
public interface CallbackLoginMMM {
    void loginCorrect(String token, String contractNumber);

    void phoneNotFound(String message);

    void error(String message);
}
