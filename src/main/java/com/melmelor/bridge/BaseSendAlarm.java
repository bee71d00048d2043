/*
 * Builds and posts an alarm request, then reports the result both to the caller's callback and as
 * a broadcast limited to this package. init must run before a position can be sent: it starts a
 * LocationHelper whose listener overwrites the shared location field, and buildParams copies
 * whatever fix that field holds when the alarm is built. post wraps the request in a
 * WSRequestCallback: parser reads the body, finish judges it (or error takes a failure), and
 * answer delivers the result and stops location updates. Only init restarts tracking, so later
 * alarms sent without init reuse the last fix.
 */
package com.melmelor.bridge;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.melmelor.managers.WSRequestManager;
import com.melmelor.services.ServiceConstants;
import com.melmelor.services.ServiceManager;
import com.melmelor.services.WSRequestCallback;
import com.melmelor.services.callbacks.CallbackClientReturn;
import com.melmelor.utils.DeviceInfoManager;
import com.melmelor.utils.LocationHelper;
import com.melmelor.utils.VolleyRequest;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

/**
 * Sends an alarm to the server. init gathers what the alarm carries (battery, device id, and the
 * position, which keeps updating until the alarm is sent); sendAlarm / sendCaregiverAlarm post
 * it, answer the callback and broadcast the outcome with "alarm.intent.filter" to this package.
 */
public class BaseSendAlarm {
    private static final String TAG = BaseSendAlarm.class.getSimpleName();

    /**
     * Action of the result broadcast. Receivers read EXTRA_ALARM_SEND_ERROR (true on failure) and
     * EXTRA_ALARM_SEND_TYPE (the alarm type that was sent).
     */
    public static final String ALARM_INTENT_FILTER = "alarm.intent.filter";
    public static final String EXTRA_ALARM_SEND_ERROR = "extraAlarmSendError";
    public static final String EXTRA_ALARM_SEND_TYPE = "extraAlarmSendType";

    private int typeSend = ServiceConstants.SEND_ALARM_TYPE.SOS;
    private LocationHelper locationHelper;
    /**
     * Last fix the listener delivered. It is null until the first fix arrives; until then
     * latitude, longitude and precision all go out as empty strings.
     */
    private Location location;
    private String battery;
    private String deviceId;

    /**
     * Reads the battery and device id and starts following the position; a second call starts
     * over.
     */
    public void init(Context context) {
        // Stops the helper from any earlier init first, so two listeners never write location at
        // the same time.
        stopLocation();
        int level = (int) DeviceInfoManager.getBatteryLevel(context);
        // The cast to int drops any fraction. A negative level is sent as an empty string instead
        // of a number.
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
        // Uses the typeSend field, not a type argument, so call setTypeSend first for any type
        // other than SOS.
        post(context, ServiceConstants.URL.SEND_CAREGIVER_ALARM, params, typeSend, callback);
    }

    private Map<String, String> buildParams(Context context, int type) {
        // A null deviceId means init has not run or gave no id. Calling init here fills battery
        // and device id and starts tracking, but a new fix only arrives later through the
        // listener, so this alarm carries whatever location already holds.
        if (deviceId == null) {
            init(context);
        }
        Map<String, String> params = ServiceManager.sessionParams(context, ServiceConstants.PARSE.SEND_ALARM.SESSION_TOKEN);
        params.put(ServiceConstants.PARSE.SEND_ALARM.TYPE, String.valueOf(type));
        params.put(ServiceConstants.PARSE.SEND_ALARM.BATTERY, battery);
        params.put(ServiceConstants.PARSE.SEND_ALARM.ID_DEV, deviceId);
        if (location != null) {
            params.put(ServiceConstants.PARSE.SEND_ALARM.LATITUDE, String.valueOf(location.getLatitude()));
            params.put(ServiceConstants.PARSE.SEND_ALARM.LONGITUDE, String.valueOf(location.getLongitude()));
            // Accuracy is sent only when the fix has one. Otherwise precision is empty while
            // latitude and longitude are filled.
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

            @Override
            public void parser(Reader reader) {
                try {
                    // parser stores the raw body for finish. On a read failure body becomes null,
                    // which finish treats as an unexpected answer.
                    body = VolleyRequest.readAll(reader);
                } catch (IOException e) {
                    Log.e(TAG, "parser: ", e);
                    body = null;
                }
            }

            @Override
            public void finish() {
                String message = ServiceManager.UNEXPECTED_ANSWER;
                boolean success = false;
                try {
                    // Success needs a JSON object whose "status" equals ServiceManager.STATUS_OK.
                    // For example, {"status":"KO","message":"x"} fails with the text "x". A body
                    // that is not an object, or a missing or null message, leaves the
                    // UNEXPECTED_ANSWER text.
                    JsonElement element = body != null ? JsonParser.parseString(body) : null;
                    if (element != null && element.isJsonObject()) {
                        JsonObject json = element.getAsJsonObject();
                        success = json.has("status") && ServiceManager.STATUS_OK.equals(json.get("status").getAsString());
                        if (!success && json.has("message") && !json.get("message").isJsonNull()) {
                            message = json.get("message").getAsString();
                        }
                    }
                } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                    // A status or message that cannot be read as a string throws here, and success
                    // stays false.
                    Log.e(TAG, "finish: ", e);
                }
                // On success the callback gets the whole raw body, not a single field of it.
                deliver(success, success ? body : message);
            }

            @Override
            public void error(int code, String message) {
                // Request errors report the message passed in, or UNEXPECTED_ANSWER when that is
                // null.
                deliver(false, message != null ? message : ServiceManager.UNEXPECTED_ANSWER);
            }

            private void deliver(final boolean success, final String text) {
                // answer, the caller's callback and the broadcast all run inside the Runnable
                // given to ServiceManager.onMainThread, not in the request callback itself.
                ServiceManager.onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        answer(context, type, success, text, callback);
                    }
                });
            }
        };
        WSRequestManager.getInstance(context).post(context, ServiceConstants.URL.BASE + endpoint, params, requestCallback, "The alarm could not be sent");
    }

    private void answer(Context context, int type, boolean success, String text, CallbackClientReturn<String> callback) {
        Log.e(TAG, "Alarm type " + type + (success ? " sent: " : " failed: ") + text);
        // Tracking ends once a result is known. location keeps its last value for the next alarm
        // built without init.
        stopLocation();
        if (callback != null) {
            callback.callbackReturn(text, success);
        }
        Intent intent = new Intent(ALARM_INTENT_FILTER);
        intent.putExtra(EXTRA_ALARM_SEND_ERROR, !success);
        intent.putExtra(EXTRA_ALARM_SEND_TYPE, type);
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void stopLocation() {
        // Setting the helper to null makes repeated calls do nothing.
        if (locationHelper != null) {
            locationHelper.onStop();
            locationHelper = null;
        }
    }
}
