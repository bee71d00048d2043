/*
 * Runs as a foreground service that keeps the accelerometer listening and turns the detections
 * AccelerometerManager reports into alarms. onCreate prepares a screen-off receiver and
 * BaseSendAlarm. onStartCommand shows the ongoing notification, registers that receiver and starts
 * listening, and onDestroy undoes both. Each detection callback checks through
 * ActivationMethodManager that its method is switched on, vibrates, and sends an alarm of the
 * matching type after a two-second delay.
 */
package com.melmelor.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.melmelor.bridge.BaseSendAlarm;
import com.melmelor.listeners.AccelerometerListener;
import com.melmelor.managers.AccelerometerManager;
import com.melmelor.managers.ActivationMethodManager;
import com.melmelor.managers.NotificationsManager;
import com.melmelor.managers.TimerAlertManager;
import com.melmelor.models.Notification;
import com.melmelor.module.R;
import com.melmelor.utils.TokenHelper;

public class AccelerometerService extends Service implements AccelerometerListener {
    private static final String TAG = AccelerometerService.class.getSimpleName();
    /**
     * Same value as Intent.ACTION_SCREEN_OFF. That broadcast reaches only receivers registered at
     * runtime, which is why the receiver is registered in onStartCommand.
     */
    private static final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";

    private BroadcastReceiver broadcastReceiver;
    private Vibrator vibrator;

    final BaseSendAlarm baseSendAlarm = new BaseSendAlarm();

    /**
     * Static, so each start command replaces it for the whole process. The fall path below calls a
     * static TimerAlertManager method rather than this instance.
     */
    private static TimerAlertManager timerAlertManager;

    @Override
    public void onCreate() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(ACTION_SCREEN_OFF)){
                    // Restart listening shortly after the screen turns off
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            AccelerometerManager.stopListening();
                            AccelerometerManager.isSupported(getApplicationContext());
                            AccelerometerManager.startListening(AccelerometerService.this);
                        }
                    };
                    // The Handler posts to the looper of the thread running onReceive. The
                    // listener is stopped, support is checked again, and listening restarts 500 ms
                    // later.
                    new Handler().postDelayed(runnable,500);
                }
            }
        };
        baseSendAlarm.init(getApplicationContext());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();

        IntentFilter filter = new IntentFilter(ACTION_SCREEN_OFF);
        registerReceiver(broadcastReceiver, filter);

        // isSupported runs before startListening here, the same order the screen-off restart uses.
        // START_STICKY asks the system to recreate the service after it is killed.
        AccelerometerManager.isSupported(getApplicationContext());
        AccelerometerManager.startListening(this);

        timerAlertManager = new TimerAlertManager();
        // The vibrator is set only here, so detections that arrive before the first start command
        // skip vibration inside vibrate().
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        AccelerometerManager.stopListening();
        super.onDestroy();
    }

    @Override
    public void onFallDetected() {
        // Needs both the abrupt-blow method and an available token. The second vibrate cancels the
        // first pulse and starts a new 2000 ms pulse once startAlarmOnlyOnce returns.
        if (ActivationMethodManager.isRunningAbruptBlow(this) && TokenHelper.tokenAvailable(this)) {
            Log.e(TAG,"onFallDetected");
            vibrate(2000);
            TimerAlertManager.startAlarmOnlyOnce(getApplicationContext());
            vibrate(2000);
            sendAlarm(ServiceConstants.SEND_ALARM_TYPE.ABRUPT_BLOW);
        }
    }

    @Override
    public void onBlowsDetected() {
        if (ActivationMethodManager.isRunningRepeatedBlow(this)) {
            Log.e(TAG,"onBlowsDetected");
            vibrate(2000);
            sendAlarm(ServiceConstants.SEND_ALARM_TYPE.REPEATED_BLOW);
        }
    }

    @Override
    public void onDecelerationDetected() {
        if (ActivationMethodManager.isRunningDeceleration(this)) {
            Log.e(TAG,"onDecelerationDetected");
            vibrate(2000);
            sendAlarm(ServiceConstants.SEND_ALARM_TYPE.DECELERATION);
        }
    }

    @Override
    public void onChangeBlowsStatus(int type, boolean isRunning) {
        if (ActivationMethodManager.isRunningRepeatedBlow(this)) {
                // While repeated-blow is on, a status change cancels vibration unless it is abrupt
                // blow starting to run. For example, METHOD_ABRUPT_BLOW with isRunning false
                // cancels, while the same type with true keeps vibrating.
                if (!(type == ActivationMethodManager.METHOD_ABRUPT_BLOW && isRunning))
                    vibrator.cancel();
        }
    }

    @Override
    public void onCalibrated(float count) {

    }

    @Override
    public void onLogChanged(String msg,int type) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void vibrate(long milliSeconds) {
        if (vibrator != null) {
            // Cancelling first makes each request restart the pulse rather than overlap the
            // current one.
            vibrator.cancel();
            vibrator.vibrate(milliSeconds);
        }
    }

    private void sendAlarm(int type) {
        // init runs again before each send, and the send then waits 2000 ms on the calling
        // thread's looper.
        baseSendAlarm.init(getApplicationContext());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The type of this detection: a later one within the delay may set another.
                baseSendAlarm.sendAlarm(getApplicationContext(), type, null);
            }
        },2000);

    }

    private void startForeground() {
        Log.d("startForeground", "startForeground");
        // The channel is created before the notification is built so the notification can be
        // posted on it. Id 1 is also the id AlarmService uses.
        NotificationsManager.Companion.createNotificationChannel(getApplicationContext());
        Notification notification = new Notification();
        notification.setId(1);
        notification.setTitle(getApplicationContext().getString(R.string.app_name));
        notification.setMessage(getApplicationContext().getString(R.string.services_are_runing));
        notification.setSound(false);
        notification.setGroup("services");
        android.app.Notification notificationToShow = NotificationsManager.Companion.getNotification(getApplicationContext(), notification, null, null);
        startForeground(notification.getId(), notificationToShow);
    }

}
