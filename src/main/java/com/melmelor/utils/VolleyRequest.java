package com.melmelor.utils;

import android.content.Context;
import android.util.Log;

import com.melmelor.bridge.VolleyCallback;
import com.melmelor.managers.WSRequestManager;
import com.melmelor.models.HTTPTYPE;
import com.melmelor.services.ServiceManager;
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

            @Override
            public void parser(Reader reader) {
                try {
                    answer = new JSONObject(readAll(reader));
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "parser: ", e);
                    answer = errorObject(ServiceManager.UNEXPECTED_ANSWER);
                }
            }

            @Override
            public void finish() {
                answer(answer != null ? answer : errorObject(ServiceManager.UNEXPECTED_ANSWER));
            }

            @Override
            public void error(int code, String message) {
                answer(errorObject(message));
            }

            private void answer(JSONObject result) {
                if (callback != null) {
                    callback.callback(result);
                }
            }
        };

        // POST is the only type there is.
        WSRequestManager.getInstance(context).post(context, url, params, requestCallback, "The request could not be made");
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

    public static String readAll(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, read);
        }
        return builder.toString();
    }
}
