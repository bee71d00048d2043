/*
 * Plain holder of one device's name, id, operating system and numeric state, read and written only
 * through its getters and setters; nothing is checked, and unset fields stay null, or 0 for state.
 */
package com.melmelor.models;

/**
 * A device shown in a device list: its name, id, operating system and state.
 */
public class ModelDevice {
    private String deviceName;
    private String deviceId;
    private String os;
    private int state;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
