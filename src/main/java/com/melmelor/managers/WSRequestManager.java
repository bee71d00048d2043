/*
 * Sends form-encoded POST requests through one shared Volley queue and reports the results to a
 * WSRequestCallback. getInstance builds the single instance on the application context. post wraps
 * the caller's callback so only one finish or error reaches it, builds the request with
 * getWSPostRequest, and enqueues it through addToRequestQueue, which sets the retry policy. On
 * success the response text goes to parser and then finish; on a Volley error, error(-1, ...) is
 * called.
 */
package com.melmelor.managers;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melmelor.module.R;
import com.melmelor.services.WSRequestCallback;
import com.melmelor.utils.CheckConnectivity;

import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class WSRequestManager {
    private static final String TAG = WSRequestManager.class.getSimpleName();
    private static WSRequestManager instance;
    private Context context;
    private RequestQueue requestQueue;

    /**
     * Synchronized so concurrent first calls create only one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized WSRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new WSRequestManager(context);
        }
        return instance;
    }

    private WSRequestManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to an Activity that was
        // passed in.
        this.context = context.getApplicationContext();
        this.requestQueue = getRequestQueue();
    }

    /**
     * Creates the queue lazily. If creation throws, the error is logged and null is returned, and
     * the next call tries again.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            try {
                this.requestQueue = Volley.newRequestQueue(context);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        try {
            // Uses a 10 s initial timeout, one retry and a multiplier of 1. Volley grows the
            // timeout by the timeout times the multiplier, so the retry waits up to 20 s. Any
            // exception here, including one from a null queue, is logged and the request is
            // dropped without calling its listeners.
            req.setRetryPolicy(new DefaultRetryPolicy(10000,1,1f));
            getRequestQueue().add(req);
        } catch (Exception e) {
            Log.e(TAG, "addToRequestQueue: ", e);
        }
    }

    /**
     * Builds the request and enqueues it. callback answers once: when the request can't be made,
     * with error(-5, ...) offline, else with error(-1, failMessage).
     */
    public void post(Context context, String url, Map<String, String> params, final WSRequestCallback callback, String failMessage) {
        // The done flag lets only the first finish or error through. When offline,
        // getWSPostRequest already calls error(-5, ...) and returns null, so the error(-1,
        // failMessage) below is swallowed and the caller sees only the -5.
        WSRequestCallback once = new WSRequestCallback() {
            private boolean done = false;

            @Override
            public void parser(Reader reader) {
                callback.parser(reader);
            }

            @Override
            public void finish() {
                if (!done) {
                    done = true;
                    callback.finish();
                }
            }

            @Override
            public void error(int code, String message) {
                if (!done) {
                    done = true;
                    callback.error(code, message);
                }
            }
        };
        StringRequest request = getWSPostRequest(context, url, params, once);
        if (request != null) {
            addToRequestQueue(request);
        } else {
            once.error(-1, failMessage);
        }
    }

    public StringRequest getWSPostRequest(final Context context, String url, final Map<String, String> requestParams, final WSRequestCallback callbackReadJson) {
        Log.e(TAG, "Calling post: " + url);
        // If url or the callback is null, it logs and returns null without calling the callback;
        // post then reports error(-1, failMessage).
        if (url != null && callbackReadJson != null) {
            if (!CheckConnectivity.checkConnectivity(context)) {
                // The offline case reports -5 with a localized message before any request is
                // built.
                callbackReadJson.error(-5, context.getResources().getString(R.string.send_sos_no_internet));
                return null;
            }
            try {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e(TAG, "OnResponse : " + response);
                                // The whole body is wrapped in a StringReader for parser. finish
                                // runs only after parser returns, so an exception thrown in parser
                                // skips finish.
                                StringReader reader = new StringReader(response);
                                callbackReadJson.parser(reader);
                                callbackReadJson.finish();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, error.toString());
                                String messageError = error.toString();
                                // Every Volley failure, whether a timeout or an HTTP error status,
                                // maps to code -1 with the error's toString as the message.
                                callbackReadJson.error(-1, messageError);
                            }
                        }) {
                    // Replaces null values with empty strings in the caller's own map, changing it
                    // in place, so no null value reaches Volley's body encoding.
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Log.e(TAG, requestParams.toString());
                        for(Map.Entry<String, String> entry : requestParams.entrySet()) {
                            if(entry.getValue() == null) {
                                requestParams.put(entry.getKey(), "");
                            }
                        }
                        return requestParams;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Asks the server for a JSON reply.
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept", "application/json");
                        return headers;
                    }
                };
                return stringRequest;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            Log.e(TAG, "Url or callbackReadJson is null");
        }

        return null;
    }
}
