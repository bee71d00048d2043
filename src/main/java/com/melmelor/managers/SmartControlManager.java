/*
 * Collects phone status for a caller: battery, signal strength, GPS and Wi-Fi state, location,
 * speed, operator and the latest Wi-Fi scan. The constructor runs start(), which subscribes to
 * signal changes, creates a LocationHelper that reports to onLocationChange, and registers a
 * receiver for scan results. Signal and location callbacks both go through updateState, which sets
 * the ready flag and calls the OnReadyStateChanged listener each time the flag changes from not
 * ready to ready. stop() ends location updates and unregisters the receiver. The light, alarm and
 * low-battery flags are static, so every instance shares them.
 */
package com.melmelor.managers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.melmelor.models.ModelWifi;
import com.melmelor.utils.DeviceInfoManager;
import com.melmelor.utils.LocationHelper;

import java.util.ArrayList;
import java.util.List;

public class SmartControlManager implements LocationHelper.OnLocationChangeListener {
    /**
     * Static flags with only a getter and a setter each; a value set through the class is seen by
     * every instance.
     */
    private static boolean lightEnabled;
    private static boolean alarmEnabled;
    private static boolean lowBatteryEnabled;
    // Reported until the first signal reading arrives
    private double signalPhone = 404;

    /**
     * Latest scan results; null until the receiver handles its first scan broadcast with the
     * location permission granted, and replaced whole on each later one.
     */
    private List<ScanResult> listScan;
    private WifiManager wifiManager;
    /**
     * False until a signal or location callback reaches updateState; start() itself never changes
     * it.
     */
    private boolean mIsReady = false;
    private Context context;
    private LocationHelper locationManager;
    private Location location;
    private String TAG = getClass().getName();
    private OnReadyStateChanged onReadyStateChanged;

    public interface OnReadyStateChanged {
        void onReady ();
    }

    /**
     * Registers all listeners at once through start(). The broadcastReceiver field is already set
     * by then, because field initializers run before the constructor body.
     */
    public SmartControlManager(Context context,OnReadyStateChanged onReadyStateChanged) {
        this.context = context;
        setOnReadyStateChanged(onReadyStateChanged);
        start ();
    }

    public int getBatteryLevel() {
        return (int) DeviceInfoManager.getBatteryLevel(context);
    }

    /**
     * Truncates the last reading toward zero, so 73.8 becomes 73; before any reading it returns
     * 404.
     */
    public int getSignal() {
        return (int) signalPhone;
    }

    public boolean isGpsEnabled() {
        return DeviceInfoManager.gpsIsEnabled(context);
    }

    public boolean isWifiEnabled() {
        return DeviceInfoManager.wifiIsEnabled(context);
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Speed of the last reported fix, or 0 when none has arrived, so a 0 can mean either no fix or
     * standing still.
     */
    public float getSpeed() {
        if (location != null) {
            return location.getSpeed();
        }
        return 0.0f;
    }

    public String getPhoneNumber() {
        return DeviceInfoManager.getPhoneNumber(context);
    }

    public String getNetworkOperatorName() {
        return DeviceInfoManager.getNetworkOperatorName(context);
    }

    /**
     * Returns null, not an empty list, before the first scan result. After that it holds one
     * ModelWifi per ScanResult in scan order, with the dBm level mapped by calculateSignalLevel
     * onto 101 buckets, so levels run from 0 to 100.
     */
    public ArrayList<ModelWifi> getListWifisScanned() {
        ArrayList<ModelWifi> listWifi = null;
        if (listScan != null) {
            listWifi = new ArrayList<>();
            for (int i = 0; i < listScan.size(); i++) {
                ModelWifi wifi = new ModelWifi();
                wifi.setName(listScan.get(i).SSID);
                wifi.setLevel(WifiManager.calculateSignalLevel(listScan.get(i).level, 101));
                listWifi.add(wifi);
            }
        }
        return listWifi;
    }

    public boolean isReady() {
        return mIsReady;
    }

    public static boolean isLightEnabled() {
        return lightEnabled;
    }

    public static void setLightEnabled(boolean lightEnabled) {
        SmartControlManager.lightEnabled = lightEnabled;
    }

    public static boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public static void setAlarmEnabled(boolean alarmEnabled) {
        SmartControlManager.alarmEnabled = alarmEnabled;
    }

    public static boolean isLowBatteryEnabled() {
        return lowBatteryEnabled;
    }

    public static void setLowBatteryEnabled(boolean lowBatteryEnabled) {
        SmartControlManager.lowBatteryEnabled = lowBatteryEnabled;
    }

    public void setOnReadyStateChanged(OnReadyStateChanged onReadyStateChanged) {
        this.onReadyStateChanged = onReadyStateChanged;
    }

    @Override
    public void onLocationChange(Location location) {
        this.location = location;
        updateState();
    }

    public void start() {
        initSignal();
        initLocation();
        initWifi();
    }

    public void stop() {
        if (locationManager != null) {
            locationManager.onStop();
            locationManager = null;
        }

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example on a second stop(); that case is logged and ignored.
        try {
            if (broadcastReceiver != null) {
                context.unregisterReceiver(broadcastReceiver);
            };
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Relies on the wifiManager set by initWifi during start(). Turning Wi-Fi on here does not
     * request a scan by itself.
     */
    public void enableWifiIsNeed() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Each new reading replaces signalPhone and rechecks readiness.
     */
    private void initSignal() {
        DeviceInfoManager.setOnSignalChangedListener(context, new DeviceInfoManager.OnSignalChanged() {
            @Override
            public void onSignalChanged(double signalPhone) {
                SmartControlManager.this.signalPhone = signalPhone;
                updateState();
            }
        });
    }

    private void initLocation() {
        // Stops any previous helper first, so a repeated call leaves only one location source
        // reporting to this instance.
        if (locationManager != null) {
            locationManager.onStop();
            locationManager = null;
        }
        locationManager = new LocationHelper(context);
        locationManager.setOnMyLocationChangeListener(this);
    }

    private void initWifi() {
        // Registered before the scan is requested so this scan's SCAN_RESULTS_AVAILABLE_ACTION is
        // caught. With Wi-Fi off, no scan is requested and listScan keeps its current value.
        context.registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            wifiManager.startScan();
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without fine location permission the results are not read, so listScan keeps its
            // previous value, which may be null.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG,"onReceive: requestPermissions");
                return;
            }
            listScan = wifiManager.getScanResults();
        }
    };

    /**
     * Ready means a fix exists or GPS is off. With location null and GPS on, the result is false;
     * with GPS off, the result is true even with no fix. onReady fires only on a change from false
     * to true, so later callbacks that stay ready don't call it again.
     */
    private void updateState() {
        boolean oldState = mIsReady;
        if (location == null && DeviceInfoManager.gpsIsEnabled(context)) {
            mIsReady = false;
        } else {
            mIsReady = true;
        }

        if (onReadyStateChanged != null && mIsReady && mIsReady!=oldState) {
            onReadyStateChanged.onReady();
        }
    }
}
