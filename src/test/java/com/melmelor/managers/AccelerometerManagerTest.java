/*
 * Checks fall and abrupt-deceleration detection by feeding synthetic accelerometer samples through
 * Robolectric's sensor manager shadow. The main looper's clock advances 20 ms per sample. Before
 * each test the manager's static state is reset by reflection and an accelerometer is registered.
 * Listening then starts with a listener that only counts callbacks, and 1.2 s of resting samples
 * set the baseline.
 */
package com.melmelor.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.melmelor.listeners.AccelerometerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;

// The manager times a dip with System.currentTimeMillis: instrumented, that follows Robolectric's
// clock as the samples' timestamps do.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melmelor.managers.AccelerometerManager")
public class AccelerometerManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private SensorManager sensors;
    /**
     * Counts kept by the test's listener; the other callbacks are ignored.
     */
    private int falls, decelerations;

    /** The manager keeps its sensor manager and detector for the process: a fresh one per test. */
    public static void freshManager() throws ReflectiveOperationException {
        // Clearing the static sensorManager makes the manager fetch the current one again.
        Field manager = AccelerometerManager.class.getDeclaredField("sensorManager");
        manager.setAccessible(true);
        manager.set(null, null);
        Field detector = AccelerometerManager.class.getDeclaredField("sensorEventListener");
        detector.setAccessible(true);
        // A new instance of the detector's own class, built through its no-argument constructor,
        // replaces the one left from earlier tests.
        Constructor<?> fresh = detector.get(null).getClass().getDeclaredConstructor();
        fresh.setAccessible(true);
        detector.set(null, fresh.newInstance());
    }

    @Before
    public void listen() throws Exception {
        freshManager();
        sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer so that getDefaultSensor finds one for the manager and for
        // feed.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Its result is ignored; the call is made before listening starts.
        AccelerometerManager.isSupported(ctx);
        AccelerometerManager.startListening(new AccelerometerListener() {
            public void onFallDetected() { falls++; }
            public void onBlowsDetected() { }
            public void onDecelerationDetected() { decelerations++; }
            public void onChangeBlowsStatus(int type, boolean isRunning) { }
            public void onCalibrated(float count) { }
            public void onLogChanged(String msg, int type) { }
        });
        // 60 samples at 20 ms each: 1.2 s of gravity before each test body runs.
        feed(9.8f, 60);
    }

    @After
    public void stop() {
        AccelerometerManager.stopListening();
    }

    /** COUNT samples of magnitude Z, 20 ms apart, as a device lying flat gives them. */
    private void feed(float z, int count) {
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < count; i++) {
            // Only z is set, so each sample's magnitude is z; the timestamp follows the
            // Robolectric clock that idleFor advances.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[]{0, 0, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            // Advances the clock by 20 ms and runs any main-looper tasks due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void onlyADipWithRestAfterItIsAFall() {
        feed(0.5f, 5);                  // a 0.1 s dip is cancelled
        feed(9.8f, 250);
        assertEquals(0, falls);
        feed(3f, 10);                   // free fall ending in a strong peak, no impact
        feed(15f, 1);
        feed(9.8f, 250);
        assertEquals(0, falls);
        feed(0.5f, 15);                 // a 0.3 s dip, then moving about for 2.5 s: too little rest
        feed(14f, 125);
        feed(9.8f, 200);
        assertEquals(0, falls);
        feed(0.5f, 15);                 // a 0.3 s dip, then lying still: a fall, once
        feed(9.8f, 250);
        assertEquals(1, falls);
    }

    @Test
    public void decelerationOverTheThresholdOncePerThreeSeconds() {
        ActivationMethodManager.setEnabledAbruptBlow(ctx, true, false, 0, 0, 10);
        feed(19.5f, 1);                 // threshold: gravity + 10
        assertEquals(0, decelerations);
        // 20 is over the threshold and counts; 25, one sample later, falls within three seconds of
        // it and does not.
        feed(20f, 1);
        feed(25f, 1);
        assertEquals(1, decelerations);
        // 160 samples are 3.2 s, more than three seconds, so the next strong sample counts again.
        feed(9.8f, 160);
        feed(20f, 1);
        assertEquals(2, decelerations);
        assertEquals(0, falls);
    }

    @Test
    public void noListenerSetNoCrash() {
        AccelerometerManager.stopListening();
        // With a null listener, detections must not throw, and the test's counters stay at zero.
        AccelerometerManager.startListening(null);
        ActivationMethodManager.setEnabledAbruptBlow(ctx, true, false, 0, 0, 10);
        feed(25f, 1);
        feed(0.5f, 15);
        feed(9.8f, 250);
        assertEquals(0, falls + decelerations);
    }
}
