package com.melmelor.services;

import java.io.Reader;

/**
 * Receives the answer of a request built by WSRequestManager: parser gets the body, then finish
 * is called; on failure only error is called (-5 offline, -1 Volley failure).
 */
public interface WSRequestCallback {
    void parser(Reader reader);

    void finish();

    void error(int code, String message);
}
