package com.melmelor.services.callbacks;

/**
 * Answer of a web service call that returns no data.
 */
public interface CallbackBasic {
    void finish();

    void error(String message);
}
