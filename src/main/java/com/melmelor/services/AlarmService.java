/*
 * Plays a looping siren as a foreground service while the stored "smartControlAlarmState"
 * preference is true. Each start command reads that flag: true restarts the siren, and false stops
 * it and ends the service. onDestroy also stops playback. START_STICKY asks the system to restart
 * the service after it is killed, and the flag is read again at that point.
 */
package com.melmelor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melmelor.managers.NotificationsManager;
import com.melmelor.models.Notification;
import com.melmelor.module.R;

public class AlarmService extends Service {
    private static final String TAG = AlarmService.class.getSimpleName();
    private MediaPlayer mMediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG,"-------------------------onStartCommand-------------------------");
        // The foreground notification is shown even when the flag is off and the service stops
        // right after.
        startForeground();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean alarmEnabled = preferences.getBoolean("smartControlAlarmState",false);
        if (alarmEnabled) {
            startAlarm();
        } else {
            stopAlarm();
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG,"-------------------------onDestroy-------------------------");
        stopAlarm();
        super.onDestroy();
    }

    private void startAlarm() {
        // Stops any current player first, so repeated start commands don't stack sirens.
        stopAlarm();
        mMediaPlayer = new MediaPlayer();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        // Raises the alarm stream to its maximum, overriding the user's alarm volume;
        // FLAG_PLAY_SOUND plays the system sound for the volume change.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM,audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),AudioManager.FLAG_PLAY_SOUND);
        mMediaPlayer.setLooping(true);
        try {
            // The URI names the raw siren resource by id under the package. If any setup step
            // fails, the player is released and the alarm stays silent.
            mMediaPlayer.setDataSource(this, Uri.parse("android.resource://com.melmelor/"+R.raw.siren));
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            mMediaPlayer.release();
        }
    }

    private void stopAlarm() {
        if (mMediaPlayer != null) {
            // stop throws IllegalStateException on a player in the wrong state, such as one
            // already released, because the field still holds the old player after release; that
            // case is logged.
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }

        }
    }

    private void startForeground() {
        NotificationsManager.Companion.createNotificationChannel(getApplicationContext());
        com.melmelor.models.Notification notification = new com.melmelor.models.Notification();
        notification.setId(1);
        notification.setTitle(getApplicationContext().getString(R.string.app_name));
        notification.setMessage(getApplicationContext().getString(R.string.services_are_runing));
        // Uses the same id 1 as AccelerometerService's notification, here with high priority.
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);
        notification.setSound(false);
        notification.setGroup("services");
        android.app.Notification notificationToShow = NotificationsManager.Companion.getNotification(getApplicationContext(), notification, null, null);
        startForeground(notification.getId(), notificationToShow);
    }
}
