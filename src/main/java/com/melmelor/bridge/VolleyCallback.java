package com.melmelor.bridge;

/**
 * Answer of VolleyRequest.request: the JSONObject the server answered.
 */
public interface VolleyCallback {
    void callback(Object result);
}
