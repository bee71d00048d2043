package com.melmelor.services.callbacks;

/**
 * Answer of recoveryPassword: the recovery token that newPassword takes.
 */
public interface CallbackRecoveryPassword {
    void onSuccess(String recoveryToken);

    void error(String message);
}
