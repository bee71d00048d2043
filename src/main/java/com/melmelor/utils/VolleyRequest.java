package com.melmelor.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.melmelor.bridge.VolleyCallback;
import com.melmelor.managers.WSRequestManager;
import com.melmelor.models.HTTPTYPE;
import com.melmelor.services.WSRequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

/**
 * Form request through WSRequestManager whose answer is handed over as a JSONObject. A failed
 * request, or an answer that is not a JSON object, is answered with
 * {"status":"ERROR","message":...}, the shape of the server's own refusals.
 */
public class VolleyRequest {
    private static final String TAG = VolleyRequest.class.getSimpleName();

    public void request(Context context, String url, HTTPTYPE type, Map<String, String> params, final VolleyCallback callback) {
        WSRequestCallback requestCallback = new WSRequestCallback() {
            private JSONObject answer;
            private boolean answered = false;

            @Override
            public void parser(Reader reader) {
                try {
                    answer = new JSONObject(readAll(reader));
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "parser: ", e);
                    answer = errorObject("Unexpected answer from the server");
                }
            }

            @Override
            public void finish() {
                answer(answer != null ? answer : errorObject("Unexpected answer from the server"));
            }

            @Override
            public void error(int code, String message) {
                answer(errorObject(message));
            }

            private void answer(JSONObject result) {
                if (answered) {
                    return;
                }
                answered = true;
                if (callback != null) {
                    callback.callback(result);
                }
            }
        };

        // POST is the only type there is.
        StringRequest request = WSRequestManager.getInstance(context).getWSPostRequest(context, url, params, requestCallback);
        if (request != null) {
            WSRequestManager.getInstance(context).addToRequestQueue(request);
        } else {
            // Offline: error was already called. Anything else: answer it here.
            requestCallback.error(-1, "The request could not be made");
        }
    }

    private static JSONObject errorObject(String message) {
        JSONObject object = new JSONObject();
        try {
            object.put("status", "ERROR");
            object.put("message", message);
        } catch (JSONException e) {
            Log.e(TAG, "errorObject: ", e);
        }
        return object;
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, read);
        }
        return builder.toString();
    }
}
