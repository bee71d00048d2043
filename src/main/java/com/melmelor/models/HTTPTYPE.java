package com.melmelor.models;

/**
 * HTTP method of a VolleyRequest.
 */
public enum HTTPTYPE {
    POST
}
