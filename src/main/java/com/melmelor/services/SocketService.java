/*
 * Keeps a slave WebSocket tied to a master uuid while running as a foreground service.
 * onStartCommand posts the notification and reads both uuids from the intent extras. It connects
 * only when the slave uuid equals DeviceInfoManager.getIMEI for this device, storing the master
 * uuid in default shared preferences; otherwise it stops itself. The socket's inactivity callback
 * also stops the service, and onDestroy releases the socket.
 */
package com.melmelor.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melmelor.managers.NotificationsManager;
import com.melmelor.models.Notification;
import com.melmelor.module.R;
import com.melmelor.utils.DeviceInfoManager;
import com.melmelor.websockets.SlaveWebSockets;
import com.melmelor.websockets.WebSockets;

public class SocketService extends Service implements WebSockets.OnInactivityListener {

	private static final String TAG = "SocketService";

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
		Log.e(TAG, "-------------------------onStartCommand-------------------------");

		// Runs before the checks, so the notification is up even on paths that end in stopSelf.
		startForeground();

		String uuidMaster = null;
		String uuidSlave = null;
		if(intent != null && intent.getExtras() != null) {
			uuidMaster = intent.getExtras().getString("extraPushUuid");
			uuidSlave = intent.getExtras().getString("extraPushSlaveUuid");
		}

		try {
			// A null intent or a missing slave extra leaves uuidSlave null; equals then throws,
			// and the catch stops the service.
			if (uuidSlave.equals(DeviceInfoManager.getIMEI(getApplicationContext()))){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

				// Without a master extra, the last committed value is reused; if none was ever
				// saved, nothing connects.
				if (uuidMaster != null)
					prefs.edit().putString("uuidMasterSocket", uuidMaster).commit();
				else
					uuidMaster = prefs.getString("uuidMasterSocket", null);

				Log.e(TAG, "uuid: " + uuidMaster);
				if (uuidMaster != null){
					// Disconnecting first drops any link to an earlier master before the new uuid
					// is set and the socket reconnects.
					SlaveWebSockets.getInstance(this).disconnect();
					SlaveWebSockets.getInstance(this).setMasterUuid(uuidMaster);
					SlaveWebSockets.getInstance(this).connect();
					SlaveWebSockets.getInstance(this).setOnInactivityListener(this);
				}
			}
			else{
				stopSelf();
			}
		}
		catch (Exception e){
			Log.e(TAG, "onStartCommand: ", e);
			stopSelf();
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy()
    {
		Log.e(TAG, "-------------------------onDestroy-------------------------");
		// The socket lives as long as the service: the master no longer reaches this device.
		SlaveWebSockets.getInstance(this).disconnect();
		SlaveWebSockets.getInstance(this).setOnInactivityListener(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onInactivity() {
		// stopSelf leads to onDestroy, which disconnects the socket.
		stopSelf();
	}

	private void startForeground(){
		NotificationsManager.Companion.createNotificationChannel(getApplicationContext());

		Notification notification = new Notification();
		// startForeground rejects id 0, so this id must stay nonzero.
		notification.setId(1);
		notification.setTitle(getApplicationContext().getString(R.string.app_name));
		notification.setMessage(getApplicationContext().getString(R.string.services_are_runing));
		notification.setPriority(NotificationCompat.PRIORITY_HIGH);
		notification.setSound(false);
		notification.setGroup("services");

		android.app.Notification not = NotificationsManager.Companion.getNotification(getApplicationContext(), notification, null, null);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			startForeground(notification.getId(), not);
		} else {
			// Use the foreground service types declared in the manifest
			startForeground(notification.getId(), not, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
		}
	}
}
