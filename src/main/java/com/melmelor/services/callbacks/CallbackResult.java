package com.melmelor.services.callbacks;

/**
 * Answer of a web service call that returns one value.
 */
public interface CallbackResult<T> {
    void finish(T result);

    void error(String message);
}
