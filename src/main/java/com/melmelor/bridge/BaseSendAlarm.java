package com.melmelor.bridge;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.melmelor.managers.WSRequestManager;
import com.melmelor.services.ServiceConstants;
import com.melmelor.services.WSRequestCallback;
import com.melmelor.services.callbacks.CallbackClientReturn;
import com.melmelor.utils.DeviceInfoManager;
import com.melmelor.utils.LocationHelper;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends an alarm to the server. init gathers what the alarm carries (battery, device id, and the
 * position, which keeps updating until the alarm is sent); sendAlarm / sendCaregiverAlarm post
 * it, answer the callback and broadcast the outcome with "alarm.intent.filter" to this package.
 */
public class BaseSendAlarm {
    private static final String TAG = BaseSendAlarm.class.getSimpleName();

    public static final String ALARM_INTENT_FILTER = "alarm.intent.filter";
    public static final String EXTRA_ALARM_SEND_ERROR = "extraAlarmSendError";
    public static final String EXTRA_ALARM_SEND_TYPE = "extraAlarmSendType";

    private static final String STATUS_OK = "OK";
    private static final String UNEXPECTED_ANSWER = "Unexpected answer from the server";

    private int typeSend = ServiceConstants.SEND_ALARM_TYPE.SOS;
    private LocationHelper locationHelper;
    private Location location;
    private String battery;
    private String deviceId;

    /**
     * Reads the battery and device id and starts following the position; a second call starts
     * over.
     */
    public void init(Context context) {
        stopLocation();
        int level = (int) DeviceInfoManager.getBatteryLevel(context);
        battery = level >= 0 ? String.valueOf(level) : "";
        deviceId = DeviceInfoManager.getIMEI(context);
        locationHelper = new LocationHelper(context);
        locationHelper.setOnMyLocationChangeListener(new LocationHelper.OnLocationChangeListener() {
            @Override
            public void onLocationChange(Location newLocation) {
                location = newLocation;
            }
        });
    }

    /**
     * Type (ServiceConstants.SEND_ALARM_TYPE) that sendAlarm(context, callback) and
     * sendCaregiverAlarm send; SOS until set.
     */
    public void setTypeSend(int typeSend) {
        this.typeSend = typeSend;
    }

    public void sendAlarm(Context context, CallbackClientReturn<String> callback) {
        sendAlarm(context, typeSend, callback);
    }

    public void sendAlarm(Context context, int type, CallbackClientReturn<String> callback) {
        post(context, ServiceConstants.URL.SEND_ALARM, buildParams(context, type), type, callback);
    }

    /**
     * Raises an alarm for the beneficiary whose id is terminal.
     */
    public void sendCaregiverAlarm(Context context, String terminal, CallbackClientReturn<String> callback) {
        Map<String, String> params = buildParams(context, typeSend);
        params.put(ServiceConstants.PARSE.SEND_ALARM.ID_BENEFICIARY, terminal);
        post(context, ServiceConstants.URL.SEND_CAREGIVER_ALARM, params, typeSend, callback);
    }

    private Map<String, String> buildParams(Context context, int type) {
        if (deviceId == null) {
            init(context);
        }
        Map<String, String> params = new HashMap<>();
        params.put(ServiceConstants.PARSE.SEND_ALARM.SESSION_TOKEN,
                PreferenceManager.getDefaultSharedPreferences(context).getString("token", ""));
        params.put(ServiceConstants.PARSE.SEND_ALARM.TYPE, String.valueOf(type));
        params.put(ServiceConstants.PARSE.SEND_ALARM.BATTERY, battery);
        params.put(ServiceConstants.PARSE.SEND_ALARM.ID_DEV, deviceId);
        if (location != null) {
            params.put(ServiceConstants.PARSE.SEND_ALARM.LATITUDE, String.valueOf(location.getLatitude()));
            params.put(ServiceConstants.PARSE.SEND_ALARM.LONGITUDE, String.valueOf(location.getLongitude()));
            params.put(ServiceConstants.PARSE.SEND_ALARM.PRECISION, location.hasAccuracy() ? String.valueOf(location.getAccuracy()) : "");
        } else {
            params.put(ServiceConstants.PARSE.SEND_ALARM.LATITUDE, "");
            params.put(ServiceConstants.PARSE.SEND_ALARM.LONGITUDE, "");
            params.put(ServiceConstants.PARSE.SEND_ALARM.PRECISION, "");
        }
        return params;
    }

    private void post(final Context context, String endpoint, Map<String, String> params, final int type,
                      final CallbackClientReturn<String> callback) {
        WSRequestCallback requestCallback = new WSRequestCallback() {
            private String body;
            private boolean done = false;

            @Override
            public void parser(Reader reader) {
                body = readAll(reader);
            }

            @Override
            public void finish() {
                String message = UNEXPECTED_ANSWER;
                boolean success = false;
                try {
                    JsonElement element = body != null ? JsonParser.parseString(body) : null;
                    if (element != null && element.isJsonObject()) {
                        JsonObject json = element.getAsJsonObject();
                        success = json.has("status") && STATUS_OK.equals(json.get("status").getAsString());
                        if (!success && json.has("message") && !json.get("message").isJsonNull()) {
                            message = json.get("message").getAsString();
                        }
                    }
                } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                    Log.e(TAG, "finish: ", e);
                }
                deliver(success, success ? body : message);
            }

            @Override
            public void error(int code, String message) {
                deliver(false, message != null ? message : UNEXPECTED_ANSWER);
            }

            private void deliver(final boolean success, final String text) {
                if (done) {
                    return;
                }
                done = true;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        answer(context, type, success, text, callback);
                    }
                };
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    runnable.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(runnable);
                }
            }
        };

        WSRequestManager manager = WSRequestManager.getInstance(context);
        StringRequest request = manager.getWSPostRequest(context, ServiceConstants.URL.BASE + endpoint, params, requestCallback);
        if (request != null) {
            manager.addToRequestQueue(request);
        } else {
            // Offline: error was already called, and this second call is ignored.
            requestCallback.error(-1, "The alarm could not be sent");
        }
    }

    private void answer(Context context, int type, boolean success, String text, CallbackClientReturn<String> callback) {
        Log.e(TAG, "Alarm type " + type + (success ? " sent: " : " failed: ") + text);
        stopLocation();
        if (callback != null) {
            callback.callbackReturn(text, success);
        }
        Intent intent = new Intent(ALARM_INTENT_FILTER);
        intent.putExtra(EXTRA_ALARM_SEND_ERROR, !success);
        intent.putExtra(EXTRA_ALARM_SEND_TYPE, type);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void stopLocation() {
        if (locationHelper != null) {
            locationHelper.onStop();
            locationHelper = null;
        }
    }

    private static String readAll(Reader reader) {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[1024];
        try {
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "readAll: ", e);
            return null;
        }
        return builder.toString();
    }
}
