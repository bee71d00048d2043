package com.melmelor.websockets;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.melmelor.managers.SmartControlManager;
import com.melmelor.models.ModelWifi;
import com.melmelor.services.AlarmService;
import com.melmelor.utils.DeviceInfoManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Slave side of smart control: connects to the relay at "relay URL + slave/<master uuid>", reports
 * this device's state ({"type":"state", ...}) once open and ready and after every master message,
 * and obeys the master's commands {"type":"getState"}, {"type":"alarm","enabled":b},
 * {"type":"light","enabled":b}, {"type":"lowBattery","enabled":b}.
 */
public class SlaveWebSockets extends WebSockets implements SmartControlManager.OnReadyStateChanged {
    private static final String TAG = SlaveWebSockets.class.getSimpleName();
    public static final String PREF_ALARM_STATE = "smartControlAlarmState";

    private static SlaveWebSockets instance;
    private String masterUuid;
    private SmartControlManager smartControlManager;

    private SlaveWebSockets(Context context) {
        super(context);
    }

    /** One instance per application (a host that recreates the application gets a new one). */
    public static synchronized SlaveWebSockets getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            if (instance != null) {
                instance.disconnect();
            }
            instance = new SlaveWebSockets(context);
        }
        return instance;
    }

    public void setMasterUuid(String masterUuid) {
        this.masterUuid = masterUuid;
    }

    @Override
    protected String getPath() {
        return "slave/" + Uri.encode(masterUuid);
    }

    @Override
    public void connect() {
        if (smartControlManager == null) {
            smartControlManager = new SmartControlManager(context, this);
        }
        super.connect();
    }

    @Override
    public void disconnect() {
        super.disconnect();
        if (smartControlManager != null) {
            smartControlManager.stop();
            smartControlManager = null;
        }
    }

    @Override
    protected void onConnected() {
        if (smartControlManager != null && smartControlManager.isReady()) {
            sendState();
        }
    }

    @Override
    public void onReady() {
        sendState();
    }

    @Override
    protected void onReceived(String message) {
        try {
            JSONObject command = new JSONObject(message);
            String type = command.optString("type");
            switch (type) {
                case "getState":
                    break;
                case "alarm":
                    setAlarm(command.getBoolean("enabled"));
                    break;
                case "light":
                    SmartControlManager.setLightEnabled(command.getBoolean("enabled"));
                    break;
                case "lowBattery":
                    SmartControlManager.setLowBatteryEnabled(command.getBoolean("enabled"));
                    break;
                default:
                    Log.e(TAG, "unknown command: " + message);
                    return;
            }
            sendState();
        } catch (JSONException e) {
            Log.e(TAG, "bad command: " + message, e);
        }
    }

    /**
     * AlarmService reads the preference at each start: true plays the siren, false stops it.
     */
    private void setAlarm(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_ALARM_STATE, enabled).commit();
        SmartControlManager.setAlarmEnabled(enabled);
        ContextCompat.startForegroundService(context, new Intent(context, AlarmService.class));
    }

    private void sendState() {
        if (smartControlManager == null || !isConnected()) {
            return;
        }
        SmartControlManager m = smartControlManager;
        try {
            JSONObject state = new JSONObject();
            state.put("type", "state");
            state.put("deviceId", orNull(DeviceInfoManager.getIMEI(context)));
            state.put("ready", m.isReady());
            state.put("battery", m.getBatteryLevel());
            state.put("signal", m.getSignal());
            state.put("gps", m.isGpsEnabled());
            state.put("wifi", m.isWifiEnabled());
            Location location = m.getLocation();
            if (location != null) {
                JSONObject position = new JSONObject();
                position.put("latitude", location.getLatitude());
                position.put("longitude", location.getLongitude());
                state.put("location", position);
            } else {
                state.put("location", JSONObject.NULL);
            }
            state.put("speed", (double) m.getSpeed());
            state.put("phoneNumber", orNull(m.getPhoneNumber()));
            state.put("operator", orNull(m.getNetworkOperatorName()));
            ArrayList<ModelWifi> scanned = m.getListWifisScanned();
            if (scanned != null) {
                JSONArray wifis = new JSONArray();
                for (ModelWifi wifi : scanned) {
                    wifis.put(new JSONObject().put("name", orNull(wifi.getName())).put("level", wifi.getLevel()));
                }
                state.put("wifis", wifis);
            } else {
                state.put("wifis", JSONObject.NULL);
            }
            state.put("alarm", PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ALARM_STATE, false));
            state.put("light", SmartControlManager.isLightEnabled());
            state.put("lowBattery", SmartControlManager.isLowBatteryEnabled());
            send(state.toString());
        } catch (JSONException e) {
            Log.e(TAG, "sendState: ", e);
        }
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }
}
