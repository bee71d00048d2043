/*
 * Plays the siren through one static MediaPlayer, shared by the start call and that player's
 * completion listener. Each start releases any earlier player before creating a new one.
 * Completion releases the finished player and clears the field only when it is still the current
 * one. Both paths hold the lock on the class object, so a start and a completion never change the
 * field at the same time.
 */
package com.melmelor.managers;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.melmelor.module.R;

/**
 * Plays the alert sound (R.raw.siren).
 */
public class TimerAlertManager {
    private static final String TAG = TimerAlertManager.class.getSimpleName();

    /**
     * The current player; null when nothing is playing, after playback completes, or when creation
     * failed.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Plays the siren once, without looping; a new call restarts it from the beginning.
     */
    public static synchronized void startAlarmOnlyOnce(Context context) {
        // Stops and frees a siren that is still playing, so two sounds never overlap and the old
        // player is not leaked when the field is overwritten.
        release();
        try {
            // The application context is used so the player does not hold on to the caller's
            // context.
            mediaPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.siren);
        } catch (RuntimeException e) {
            Log.e(TAG, "startAlarmOnlyOnce: ", e);
            mediaPlayer = null;
        }
        // create answers null when the sound can't be prepared, and the catch above also leaves
        // null; in both cases nothing plays.
        if (mediaPlayer == null) {
            Log.e(TAG, "The alert sound cannot be played");
            return;
        }
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The listener runs outside startAlarmOnlyOnce's lock, so it takes the same class
                // lock before touching the field.
                synchronized (TimerAlertManager.class) {
                    mp.release();
                    // A later start may already have put a new player in the field; clearing it
                    // then would drop that player without releasing it.
                    if (mediaPlayer == mp) {
                        mediaPlayer = null;
                    }
                }
            }
        });
        mediaPlayer.start();
    }

    private static void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
