/*
 * Runs a foreground service that scans for Bluetooth LE beacons in a repeating cycle: 30 seconds
 * of scanning, then 3 seconds of pause. Two runnables post each other on one Handler, and each
 * scan phase creates a new BluetoothBeaconScanner. When a beacon is found, the scanner's owner
 * calls beaconFound, which triggers the client callback in ClientFunctions. Repeat hits within 20
 * seconds of the last one are suppressed. onDestroy clears every pending callback before it stops
 * the scan.
 */
package com.melmelor.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.melmelor.beacon.BluetoothBeaconScanner;
import com.melmelor.bridge.ClientFunctions;
import com.melmelor.managers.NotificationsManager;
import com.melmelor.module.R;

public class IBeaconService extends Service {
    private static final int TIME_SCANNING = 30000;
    private static final int TIME_NO_SCANNING = 3000;

    private BluetoothBeaconScanner bluetoothScanner;
    private Handler handler;
    private Runnable runnable;
    private Runnable runnableStop;
    private CountDownTimer countDownTimer = null;
    /**
     * True while a recent detection is still inside its 20-second quiet period.
     */
    private boolean avoidMultiple = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        startForeground();

        // The missing feature is only reported with a toast; the scan cycle still starts.
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getApplicationContext(), R.string.not_supported, Toast.LENGTH_LONG).show();
        }

        // A running service keeps its scan cycle.
        if (handler != null) {
            return START_STICKY;
        }

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                startScan();
                // After a scan phase of TIME_SCANNING ms, runnableStop ends the scan and schedules
                // the next start, for a full cycle of 33 seconds.
                handler.postDelayed(runnableStop, TIME_SCANNING); // This will call Runnable stop TIME_SCANNING ms from now.
            }
        };

        runnableStop = new Runnable() {
            @Override
            public void run() {
                stopScan();
                handler.postDelayed(runnable, TIME_NO_SCANNING); // This will call Runnable start TIME_NO_SCANNING ms from now
            }
        };
        runnable.run();

        return START_STICKY;
    }

    private void stopCommand(){
        // stop foreground service and remove the notification
        stopForeground(true);

        // stop the foreground service
        stopSelf();
    }

    @Override
    public void onDestroy() {

        // The scanner and this service each have their own pending callbacks, and both queues are
        // emptied before the final stop, so no start can be posted again afterwards.
        bluetoothScanner.postDelayedHandler.removeCallbacksAndMessages(null);
        bluetoothScanner.setDisable(true);
        handler.removeCallbacksAndMessages(null);
        handler = null;
        runnable = null;
        runnableStop = null;

        stopScan();

        super.onDestroy();

        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Cancels every notification this app has posted, not only the foreground one.
            manager.cancelAll();
        }

        stopCommand();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //region "Beacons Detection"

    public void stopScan() {
        bluetoothScanner.stop();
    }

    public void startScan() {
        // A new scanner is made for every scan phase, and stopScan and onDestroy act on the newest
        // one, so bluetoothScanner must already have been set by the first start command.
        bluetoothScanner = new BluetoothBeaconScanner(this, TIME_SCANNING);
        bluetoothScanner.start();
    }

    //endregion

    private void startForeground()
    {

        NotificationsManager.Companion.createNotificationChannel(getApplicationContext());

        com.melmelor.models.Notification notification = new com.melmelor.models.Notification();
        notification.setId(1);
        notification.setTitle(getApplicationContext().getString(R.string.app_name));
        notification.setMessage(getApplicationContext().getString(R.string.services_are_runing));

        int prio = 64;

        notification.setPriority(prio);

        notification.setCancelable(false);
        notification.setSound(true);

        notification.setGroup("services");

        android.app.Notification notif = NotificationsManager.Companion.getNotification(getApplicationContext(), notification, null, null);
        startForeground(notification.getId(), notif);
    }


    public void beaconFound(String beaconIdentifiers){

        // Only the first hit of a quiet period reaches the client callback. For example, hits at 0
        // s and 10 s call it once, and the flag clears when the first timer ends at 20 s.
        if(!avoidMultiple){
            if(ClientFunctions.callbackBluetooth != null){
                ClientFunctions.callbackBluetooth.callbackReturn();
            }
        }

        avoidMultiple = true;

        // Each hit starts another 20-second timer; every timer clears the flag when it ends.
        countDownTimer = new CountDownTimer(20000, 1000) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                avoidMultiple = false;
            }
        }.start();
    }

}
