package com.melmelor.listeners;

/**
 * Receives what {@link com.melmelor.managers.AccelerometerManager} detects from the accelerometer.
 */
public interface AccelerometerListener {

    void onFallDetected();

    void onBlowsDetected();

    void onDecelerationDetected();

    /**
     * @param type      activation method id the status belongs to
     * @param isRunning whether that detection is running
     */
    void onChangeBlowsStatus(int type, boolean isRunning);

    void onCalibrated(float count);

    /**
     * @param msg  log line
     * @param type activation method id, or -1 for raw samples
     */
    void onLogChanged(String msg, int type);
}
