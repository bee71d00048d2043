package com.melmelor.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melmelor.services.AccelerometerService;
import com.melmelor.services.IBeaconService;

/**
 * On/off state and settings of the activation methods (the ways an alarm can be raised), kept in
 * the "activationMethodsPreferences" SharedPreferences. Method ids are those of
 * NotificationsManager.getNotificationMethodTitle.
 */
public class ActivationMethodManager {
    public static final int METHOD_DECELERATION = 2;
    public static final int METHOD_ABRUPT_BLOW = 3;
    public static final int METHOD_BLUETOOTH_BUTTON = 5;
    public static final int METHOD_TIMER = 6;

    /** Deceleration (m/s2 beyond gravity) used until setEnabledAbruptBlow sets another. */
    public static final int DEFAULT_DECELERATION = 10;
    private static final float GRAVITY = 9.80665f;

    private static final String PREFERENCES = "activationMethodsPreferences";
    private static final String KEY_ENABLED = "methodEnabled_";
    private static final String KEY_TIMER_END = "timerEndTimestamp";
    private static final String KEY_TIMER_PIN = "timerPin";
    private static final String KEY_TIMER_SOUND = "timerSound";
    private static final String KEY_FALL = "abruptBlowFall";
    private static final String KEY_REPEATED = "abruptBlowRepeated";
    private static final String KEY_BLOWS_COUNT = "abruptBlowCount";
    private static final String KEY_BLOWS_SECONDS = "abruptBlowSeconds";
    private static final String KEY_DECELERATION = "abruptBlowDeceleration";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context, int idMethod) {
        return preferences(context).getBoolean(KEY_ENABLED + idMethod, false);
    }

    public static void setEnabled(Context context, int idMethod, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_ENABLED + idMethod, enabled).apply();
    }

    /**
     * Turns every method off: forgets all state and stops the services that carry methods.
     */
    public static void disableAll(Context context) {
        preferences(context).edit().clear().apply();
        context.stopService(new Intent(context, AccelerometerService.class));
        context.stopService(new Intent(context, IBeaconService.class));
    }

    /* ============ Timer (6) ============ */

    /**
     * Turns the timer on, ending time ms from now with pin and sound (whether the end is announced
     * with the alert sound), or off (then time, pin and sound are cleared).
     */
    public static void setEnabledTimer(Context context, boolean enabled, long time, String pin, boolean sound) {
        preferences(context).edit()
                .putBoolean(KEY_ENABLED + METHOD_TIMER, enabled)
                .putLong(KEY_TIMER_END, enabled ? System.currentTimeMillis() + time : -1)
                .putString(KEY_TIMER_PIN, enabled ? pin : "")
                .putBoolean(KEY_TIMER_SOUND, enabled && sound)
                .apply();
    }

    /**
     * Epoch ms at which the timer ends, or -1 when it is off.
     */
    public static long getTimestampTimer(Context context) {
        return preferences(context).getLong(KEY_TIMER_END, -1);
    }

    /* ============ Abrupt blow (3) and deceleration (2) ============ */

    /**
     * Turns the abrupt blow method on when fall or repeated blows is on.
     *
     * @param fall         detect falls (AccelerometerService sends type 4)
     * @param repeatedBlow detect repeated blows (type 5)
     * @param blowsCount   blows that make a repeated-blow alarm (0 when repeatedBlow is off)
     * @param blowsSeconds window, in seconds, those blows must fall in (0 when repeatedBlow is off)
     * @param deceleration deceleration in m/s2 beyond gravity that makes a deceleration alarm;
     *                     getDecelerationThreshold answers it as the acceleration magnitude
     *                     AccelerometerManager compares with
     */
    public static void setEnabledAbruptBlow(Context context, boolean fall, boolean repeatedBlow, int blowsCount, int blowsSeconds, int deceleration) {
        preferences(context).edit()
                .putBoolean(KEY_ENABLED + METHOD_ABRUPT_BLOW, fall || repeatedBlow)
                .putBoolean(KEY_FALL, fall)
                .putBoolean(KEY_REPEATED, repeatedBlow)
                .putInt(KEY_BLOWS_COUNT, blowsCount)
                .putInt(KEY_BLOWS_SECONDS, blowsSeconds)
                .putInt(KEY_DECELERATION, deceleration)
                .apply();
    }

    public static void disableAbruptBlow(Context context) {
        preferences(context).edit()
                .putBoolean(KEY_ENABLED + METHOD_ABRUPT_BLOW, false)
                .putBoolean(KEY_FALL, false)
                .putBoolean(KEY_REPEATED, false)
                .apply();
    }

    public static boolean isRunningAbruptBlow(Context context) {
        return isEnabled(context, METHOD_ABRUPT_BLOW) && preferences(context).getBoolean(KEY_FALL, false);
    }

    public static boolean isRunningRepeatedBlow(Context context) {
        return isEnabled(context, METHOD_ABRUPT_BLOW) && preferences(context).getBoolean(KEY_REPEATED, false);
    }

    public static boolean isRunningDeceleration(Context context) {
        return isEnabled(context, METHOD_DECELERATION);
    }

    /**
     * Linear acceleration (m/s2, gravity included) at or above which a deceleration is detected.
     */
    public static float getDecelerationThreshold(Context context) {
        return GRAVITY + preferences(context).getInt(KEY_DECELERATION, DEFAULT_DECELERATION);
    }
}
