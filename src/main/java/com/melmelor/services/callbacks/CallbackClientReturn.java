package com.melmelor.services.callbacks;

/**
 * Answer of a library call: the result and whether the call succeeded.
 */
public interface CallbackClientReturn<T> {
    void callbackReturn(T result, Boolean success);
}
