package com.melmelor.services.callbacks;

/**
 * Called when a stored bluetooth button (beacon) is pressed.
 */
public interface CallbackBluetooth {
    void callbackReturn();
}
