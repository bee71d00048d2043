/*
 * Holds one static accelerometer registration and runs every reading through two detectors kept in
 * a single anonymous listener. The first is a deceleration check that fires when the reading's
 * magnitude reaches a configurable threshold. The second is a fall state machine that looks for a
 * free-fall dip, a hit below 2 m/s² and then a mostly still period before reporting. isSupported
 * must be called before startListening, because it fetches the SensorManager that startListening
 * uses. Detector state lives in the listener instance and is not cleared by stopping and starting.
 * Results and log lines go to the main or test listener, as chosen by getListener.
 */
package com.melmelor.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.melmelor.base.MelmeLorApplication;
import com.melmelor.listeners.AccelerometerListener;
import com.melmelor.utils.DateParserManager;

import java.util.List;

/**
 * Static wrapper around the accelerometer. Detects falls and decelerations
 * and reports them, together with log lines, to the registered
 * {@link AccelerometerListener}.
 */
public class AccelerometerManager {

	private static final String TAG = "AccelerometerManager";

	/**
	 * Activation method whose events getListener sends to listenerTest when one is set; other ids
	 * go to listener.
	 */
	public static int idActivationMethodTesting = -1;
	
	/** Sampling period in microseconds */
	private static final int SAMPLING_PERIOD_US = 100;

	/**
	 * Per-axis maximum range of the chosen sensor, copied in startListening.
	 */
	private static float sensorMaxAccelerationOnAxis = 0;
	/**
	 * Magnitude with all three axes at that range, i.e. range times √3; a 19.6 range gives about
	 * 33.95 m/s².
	 */
	private static float sensorMaxAccelerationLinear = 0;
	
	private static SensorManager sensorManager = null;
	private static Sensor sensor = null;
	private static Boolean supported;
	private static boolean running = false;

	/** Listener */
	public static AccelerometerListener listener, listenerTest;

	
    /**
     * Retrieves the listener.
     * 
     */
    public static AccelerometerListener getListener(int idActivationMethod) {
    	// The test listener wins only when the id matches idActivationMethodTesting and the test
    	// listener is set; otherwise the main listener is returned, which may be null.
    	return (idActivationMethodTesting == idActivationMethod && listenerTest != null) ? listenerTest : listener;
    }


    public static void sendLog(int idActivationMethod, String log){
    	// Null log lines are dropped silently.
    	if(log != null){
    		// Id -1 marks untargeted lines such as the raw reading log: they go to the main
    		// listener, or to the test listener if there is none, never to both.
    		if(idActivationMethod == -1){
    	    	if(listener != null)listener.onLogChanged(log, idActivationMethod);
    	    	else if(listenerTest != null)listenerTest.onLogChanged(log, idActivationMethod);
    		}
    		else{
        		AccelerometerListener listener = getListener(idActivationMethod);
        		if(listener != null)listener.onLogChanged(log, idActivationMethod);	
    		}
    	}
    }

    
	/**
	 * Returns true if the manager is listening to orientation changes
	 */
	public static boolean isListening() {
		return running;
	}

	/**
	 * Fetches the sensor manager on first use; always reports support
	 */
	public static boolean isSupported(Context context) {
		// The first call fetches the SensorManager and marks support; later calls ignore the
		// context and return the cached true.
		if (sensorManager == null) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			supported = true;
		}
		return supported;
	}

	/**
	 * Registers a listener and start listening
	 * @param listener
	 *             callback for accelerometer events
	 */
	public static void startListening(AccelerometerListener listener) {
		// Take the accelerometer sensors of the device
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// With no accelerometer nothing is registered, running keeps its old value and the
		// listener is not saved.
		if (sensors.size() > 0) {
			sensor = sensors.get(0);
			sensorMaxAccelerationOnAxis = sensor.getMaximumRange();
			sensorMaxAccelerationLinear = getLinearAcceleration(sensorMaxAccelerationOnAxis, sensorMaxAccelerationOnAxis, sensorMaxAccelerationOnAxis);
			// running takes the result of registerListener, so a refused registration leaves
			// isListening false.
			running = sensorManager.registerListener(sensorEventListener, 
                                                                                        sensor,
                                                                                        SAMPLING_PERIOD_US);
			// Save the listener
			AccelerometerManager.listener = listener;
		}
	}

	/**
	 * Stops the listening and unregisters the sensor listener
	 */
	public static void stopListening() {
		// Cleared before unregistering, so isListening reports false even if unregistering throws.
		running = false;
		try {
			if (sensorManager != null && sensorEventListener != null) {
				sensorManager.unregisterListener(sensorEventListener);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** SensorEventListener implementing */
	private static SensorEventListener sensorEventListener = new SensorEventListener() {

		// FALL - REPOSE ZONE
    	private static final long COUNT_CALIBRATION = 40;
    	private static final float CALIBRATION_OFFSET = 0.2F;
		// These durations are in nanoseconds, to match SensorEvent.timestamp: 3 s allowed between
		// movements during repose, a 4 s repose window, and 1 s between reported falls.
		private static final long FALL_TIME_INTER_MOVEMENTS = 3000000000L;
		private static final long FALL_TIME_REPOSE = 4000000000L;
		private static final long FALL_TIME_OFFSET_INTER_FALLS = 1000000000L;
		// Integer percent of still readings that must be exceeded for the repose to hold.
		private static final int FALL_REPOSE_PERCENTATGE = 65;
		// Magnitudes in m/s²: at or below 4.8 starts a free fall, below 2 marks the hit, and a
		// still reading lies within 2 of gravity.
		private static final float FALL_THRESHOLD_FREE_FALL = 4.8f;
		private static final float FALL_THRESHOLD_HIT_GROUND = 2f;
		private static final float FALL_REPOSE_OFFSET = 2f;
 
        private int count = 0;
        private float prevRes =  0;
        private boolean freeFall = false;
        private boolean hitGround = false;
        private boolean fallRespose = false;
        // Sensor timestamp of the hit; the repose window is measured from it.
        private long fallTimeIniResponse = 0;
        // Counts of readings near gravity and away from it since the hit.
        private int fallCountRepose = 0;
        private int fallCountNoRepose = 0;
        private long lastFallTime = 0;
        // Set when the repose starts; while it is 0, movement never resets the fall.
        private long timeRepose = 0L;
        // Wall-clock milliseconds at the start and end of the latest dip below 2 m/s². time2 also
        // keeps the fall logic closed for 500 ms after it.
        private long time1 = 0L;
        private long time2 = 0L;
        // Set when a dip lasted 0.2 s or less; stopFall only measures a dip while this is false.
        private boolean timeFall = false;
        private boolean falling = false;



		// BLOWS ZONE
		private static final long TIME_OFFSET_INTER_DECELERATIONS = 3000000000L;
		private static final float GRAVITY_CONSTANT = 9.80665f;
		private static final float THRESHOLD_BLOWS = 13.0F;
        private long timeBlow1 = 0L;
        private long timeBlow2 = 0L;
        private long timeBlow3 = 0L;
        private long timeBlow4 = 0L;
		private long lastDeceleration = 0L;
	
		private int countCalibration = 0;
		private float calibrationValue = 0;
		
        // fallCountRepose must exceed this, so the fifth still reading after the hit starts the
        // repose.
        private static final int COUNT_START_REPOSE = 4;
        // Consecutive readings whose magnitude truncates to 9; stabilized becomes true at the
        // fifth.
        private int countStabilized = 0;
        private boolean stabilized = false;
        
        
        // True when the magnitude is at most 4.8: (0, 0, 4.8) counts, but (0, 3, 4) gives 5 and
        // does not.
        public boolean isFreeFall(final float x, final float y, final float z){
        	boolean is = false;
        	float a = getLinearAcceleration(x, y, z);
        	if(a <= FALL_THRESHOLD_FREE_FALL){
        		is = true;
        	}
        	return is;
        }
        
        // Strictly below 2 m/s², so a reading of exactly 2 is not a hit.
        public boolean isHitGround(final float x, final float y, final float z){
        	boolean is = false;
        	float a = getLinearAcceleration(x, y, z);
        	if(a < FALL_THRESHOLD_HIT_GROUND){
        		is = true;
        	}
        	return is;
        }
        
		@Override
		public void onSensorChanged(SensorEvent event) {
			final float x = event.values[0];
			final float y = event.values[1];
			final float z = event.values[2];
			// Locks on this detector, so events are handled one at a time even with no listener set.
			synchronized (this) {

				// Magnitude of the raw reading with gravity included; a device at rest reads about
				// 9.81.
				float accel = getLinearAcceleration(x, y, z);
				// The nanosecond timestamp is divided by 10^6 so it can be formatted as
				// milliseconds.
				sendLog(-1, DateParserManager.dateToString(event.timestamp/1000000L, "HH:mm:ss:SSS") + ": x: " + x + " y: " +  y + " z: " + z + " - Linear: " + getLinearAcceleration(x, y, z) + "m/s2");
				// The deceleration check runs on every event, apart from the fall gate below.
				logicDeceleration(accel, event.timestamp);
				
				// Fall logic
	    		if(System.currentTimeMillis() >= time2 + 500){ // Half second offset inter-falls
	    			// freeFall latches once true; only resetSensor clears it.
	    			if(!freeFall)freeFall = isFreeFall(x, y, z); // Is free fall?
	    			if(freeFall && !hitGround){ // Is free fall started and not ends?
	    				// The hit is checked only after free fall has started, and its timestamp
	    				// opens the 4 s repose window.
	    				hitGround = isHitGround(x, y, z);
	    				if(hitGround){ // Is fall ends?
	            			// Start repose fall logic
	            			fallTimeIniResponse = event.timestamp;
	    				}
	        			// Strong peak before hitting ground cancels the fall
	        			if(getLinearAcceleration(x, y, z) > 8.0F){
	        				resetSensor();
	        			}
	    			}
	    			
	    			
	    			// The falling flag tracks one dip at a time: it starts below 2 and ends above
	    			// 2, and a reading of exactly 2 changes nothing.
	    			if(getLinearAcceleration(x, y, z) < FALL_THRESHOLD_HIT_GROUND && !falling){ // Fall hue appears
	    				falling = true;
	    				startFall();
	    				sendLog(ActivationMethodManager.METHOD_ABRUPT_BLOW, "FALL: Start fall");
	    			}
	    			else if(getLinearAcceleration(x, y, z) > FALL_THRESHOLD_HIT_GROUND && falling){ // Fall hue disappears
	    				falling = false;
	    				stopFall();
	    				sendLog(ActivationMethodManager.METHOD_ABRUPT_BLOW, "FALL: Stop fall");
	    			}
	    			
	    			// Start repose fall
	    			if(freeFall && hitGround){
	    				// After 4 s from the hit, the integer share of still readings decides: 70
	    				// still and 30 moving gives 70%, above 65, so the repose holds, while
	    				// exactly 65% resets. The sum is at least 1 here, because the hit's own
	    				// event already raised one counter.
	    				if(fallTimeIniResponse != 0 && event.timestamp - fallTimeIniResponse > FALL_TIME_REPOSE){
	    					sendLog(ActivationMethodManager.METHOD_ABRUPT_BLOW, "FALL: Repose: " +  fallCountRepose + " - No repose: " + fallCountNoRepose + " PER: " + ((fallCountRepose*100)/(fallCountRepose+fallCountNoRepose)) + "%\n");
	    					if(((fallCountRepose*100)/(fallCountRepose+fallCountNoRepose)) > FALL_REPOSE_PERCENTATGE)fallRespose = true;
	    					else resetSensor();
	    				}
	    				
	    				// Readings outside 7.81 to 11.81 m/s² count as movement; once the repose
	    				// has begun, movement more than 3 s after its start resets the fall.
	    				if(getLinearAcceleration(x, y, z) > GRAVITY_CONSTANT + FALL_REPOSE_OFFSET  || getLinearAcceleration(x, y, z) < GRAVITY_CONSTANT - FALL_REPOSE_OFFSET){
	    					fallCountNoRepose++;
	    					if(timeRepose != 0 && event.timestamp - timeRepose > FALL_TIME_INTER_MOVEMENTS){
	    						resetSensor();
	    					}
	    				}
	    				else fallCountRepose++;
	    				
	    				// Is start repose?
	    				if(timeRepose == 0 && fallCountRepose > COUNT_START_REPOSE){
	    					timeRepose = event.timestamp;
	    					sendLog(ActivationMethodManager.METHOD_ABRUPT_BLOW, "FALL: Repose Fall init: " + (timeRepose/1000000) + "ms");
	    				}
	    			}
	    			
	    			// Is fall detected?
	    			if(freeFall && hitGround && fallRespose){
	    				// A fall within 1 s of the last reported one is not reported, but the
	    				// state is reset either way; lastFallTime survives resetSensor.
	    				if(event.timestamp - lastFallTime > FALL_TIME_OFFSET_INTER_FALLS){
		    				lastFallTime = event.timestamp;
		    				sendLog(ActivationMethodManager.METHOD_ABRUPT_BLOW, "FALL: \u00a1\u00a1\u00a1\u00a1\u00a1\u00a1\u00a1\u00a1\u00a1\u00a1 FALL DETECTED !!!!!!!!!!");
		    				if(getListener(ActivationMethodManager.METHOD_ABRUPT_BLOW) != null)getListener(ActivationMethodManager.METHOD_ABRUPT_BLOW).onFallDetected();
	    				}
        				resetSensor(); // Reset to start again
	    			}
	    		}

	    		// Counts consecutive readings close to gravity
	    		if((int) getLinearAcceleration(x, y, z) == 9){
	    			if(++countStabilized == 5)stabilized = true;
	    		}
	    		else countStabilized = 0;

			}

		}
		
		/**
		 * Start calculate fall
		 */
        private void startFall(){
        	// Records the wall-clock start of the dip and leaves the fall flags untouched.
        	time1 = System.currentTimeMillis();
        	Log.e(TAG, "startFall: " + time1);
        }

        /**
		 * Stop fall calculate
		 */
        private void stopFall(){
        	// A dip is timed only after both free fall and hit. For example, time1 of 1000 and
        	// time2 of 1150 give 0.15 s, so the fall is cancelled and time2 goes back to 0. A 0.3
        	// s dip keeps time2, which closes the fall logic for the next 500 ms.
        	if(freeFall && hitGround && !timeFall){
        		time2 = System.currentTimeMillis();
        		double res = (time2 - time1) / 1000.0;
        		timeFall = (res <= 0.2) ? true : false;
        		if(timeFall){
            		sendLog(ActivationMethodManager.METHOD_ABRUPT_BLOW, "FALL: " + res + "s <= 0.20s) - Fall cancelled");
        			resetSensor();
        		}
        	}
        	Log.e(TAG, "stopFall: " + time2);
        }

		private void logicBlows(final long timestamp){
		}
		
		/**
		 * Logic for calculate decelerations
		 * @param accelerationLinear
		 * @param timestamp
		 */
		private void logicDeceleration(final float accelerationLinear, final long timestamp){
			// The threshold is fetched on every reading and compared with the magnitude, gravity
			// included.
			float accel = ActivationMethodManager.getDecelerationThreshold(MelmeLorApplication.getAppContext());
			
			if(accelerationLinear >= accel){
				// A zero lastDeceleration means none has been seen yet. After that, hits within 3
				// s of the last report are dropped: hits at 1 s and 3.5 s report only the first.
				if(lastDeceleration == 0 || timestamp - lastDeceleration > TIME_OFFSET_INTER_DECELERATIONS){
					sendLog(ActivationMethodManager.METHOD_DECELERATION, "DECELERATION: \u00a1\u00a1\u00a1\u00a1\u00a1\u00a1\u00a1\u00a1\u00a1\u00a1 DECELERATION DETECTED !!!!!!!!!! " + accelerationLinear + " >= " + accel);
					if(getListener(ActivationMethodManager.METHOD_DECELERATION) != null)getListener(ActivationMethodManager.METHOD_DECELERATION).onDecelerationDetected();
					lastDeceleration = timestamp;
				}
			}
		}
		
		/**
		 * Reset the sensor
		 */
		public void resetSensor(){
			// Clears the fall state only: falling, lastFallTime, the stabilization counter and the
			// deceleration timer keep their values. Zeroing time2 reopens the 500 ms gate at once.
			freeFall = false;
			hitGround = false;
			fallRespose = false;
			fallTimeIniResponse = 0;
			fallCountRepose = 0;
			fallCountNoRepose = 0;
			count = 0;
			prevRes = 0;
			timeRepose = 0;
			time1 = 0;
			time2 = 0;
			timeFall = false;
		}

		private void resetBlows(){
		}
		
		private void updateBlows(final long timestamp){
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		
	};

	/**
	 * Euclidean norm of the three axes; for example, (3, 4, 0) gives 5.
	 */
	public static float getLinearAcceleration(float x, float y, float z) {
		return (float) Math.sqrt((x * x + y * y + z * z));
	}
	
}
