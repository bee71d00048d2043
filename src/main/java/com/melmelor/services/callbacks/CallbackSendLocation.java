package com.melmelor.services.callbacks;

/**
 * Answer of sendLocation. groupFinished: the server reports the group as ended.
 */
public interface CallbackSendLocation {
    void finish();

    void groupFinished();

    void error(String message);
}
