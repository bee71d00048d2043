/*
 * Sends one text message to a list of numbers as an IntentService, so requests are handled one at
 * a time on a worker thread. sendSMS splits the text into parts and sends them to each receiver,
 * counting every sent-result broadcast it should get back in expected. onHandleIntent then blocks
 * on the semaphore until the receiver registered in onCreate has released that many permits. The
 * first failure in a request schedules a single resend to all receivers 30 seconds later, and its
 * permit is released only once the resend has been started.
 */
package com.melmelor.services;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.melmelor.managers.NotificationsManager;
import com.melmelor.module.R;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class SMSSender extends IntentService {

    private final String TAG = "SendSMS";

    public static final String EXTRA_MESSAGE = "extra.messagi";
    public static final String EXTRA_RECEIVERS = "extra.receivers";

    public static final String INTENT_MESSAGE_SENT = "messagi.sent";
    public static final String INTENT_MESSAGE_DELIVERED = "messagi.delivered";

    private BroadcastReceiver yourReceiver;

    /**
     * Written on the worker thread in sendSMS and read on the main thread by the receiver, so
     * volatile makes the latest request visible there.
     */
    private volatile String message;
    private volatile String[] receivers;
    // One permit per sent result (a failed one once its retry is started). The worker waits for all
    // of its request's results, so the service and its receiver live until they have come.
    private final Semaphore results = new Semaphore(0);
    /**
     * Number of sent results the current request still waits for. Receivers whose send threw an
     * exception are not counted.
     */
    private volatile int expected;
    /**
     * Reset for each request, so only the first failure of a request schedules a resend.
     */
    private volatile boolean retrying;

    public SMSSender() {
        super("SMSSender");
    }

    private void sendSMS(String messagi, String[] receivers) {
        message = messagi;
        this.receivers = receivers;
        expected = 0;
        retrying = false;

        Intent sentIntent = new Intent(INTENT_MESSAGE_SENT);
        // A fresh request code for each PendingIntent keeps it distinct from earlier ones, so
        // FLAG_CANCEL_CURRENT does not cancel intents still waiting for results from a previous
        // request.
        PendingIntent sentPIntent = PendingIntent.getBroadcast(this, IDGenerator.nextValue(), sentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        Intent deliveredIntent = new Intent(INTENT_MESSAGE_DELIVERED);
        PendingIntent deliveredPIntent =
                PendingIntent.getBroadcast(this, IDGenerator.nextValue(), deliveredIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(messagi);
        Log.i(TAG, "sending SMS: parts: " + parts.size() + " messagi: " + messagi);
        // Every part shares the same two PendingIntents, so the sent broadcast arrives once per
        // part per receiver. For example, 3 parts to 2 receivers give 6 results, and the worker
        // waits for all of them.
        if (parts.size() > 1 ) {
            ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            ArrayList<PendingIntent> deliveredIntents = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                sentIntents.add(sentPIntent);
                deliveredIntents.add(deliveredPIntent);
            }
            for (String receiver : receivers) {
                try {
                    smsManager.sendMultipartTextMessage(receiver, null, parts, sentIntents, deliveredIntents);
                    // Counted only after the call returns, so a rejected receiver adds nothing and
                    // the worker does not wait for it.
                    expected += parts.size();
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "illegal receiver: " + receiver);
                }
            }
        } else {
            for (String receiver : receivers) {
                try {
                    smsManager.sendTextMessage(receiver, null, parts.get(0), sentPIntent, deliveredPIntent);
                    expected++;
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "illegal receiver: " + receiver);
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.w(TAG, "onHandleIntent");
        sendSMS(intent.getStringExtra(EXTRA_MESSAGE), intent.getStringArrayExtra(EXTRA_RECEIVERS));
        try {
            // Blocks until the receiver has released one permit per expected result; with zero
            // expected it returns at once.
            results.acquire(expected);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the IntentService machinery can still see that the
            // worker was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onCreate() {
        Log.w(TAG, "onCreate");

        // Registered without a handler, so onReceive runs on the main thread, and the Handler
        // created in it posts to the main looper.
        yourReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(TAG, "*** onReceive:" + getResultCode());
                // Result codes other than those listed are only logged and counted.
                switch (getResultCode()) {
                    case Activity.RESULT_OK: {
                        Log.w(TAG, "Mensaje enviado OK");
                        results.release();
                        break;
                    }
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_NO_SERVICE: {
                        Log.w(TAG, "Mensaje ERROR:" + getResultCode());
                        // One retry per request: it resends to every receiver.
                        if (retrying) {
                            // Once a request is already retrying, later failures are just counted
                            // so the worker can finish.
                            results.release();
                            break;
                        }
                        retrying = true;
                        //Volver a lanzar el servicio
                        Handler handler = new Handler();
                        // wait 30 seconds:
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // message and receivers hold the failed request's values: its
                                // worker waits for this retry. The retry resends to every receiver,
                                // including ones that already succeeded.
                                Log.d(TAG, "Vuelvo a lanzar el servicio:" + message + " a " + receivers[0]);
                                Intent sendIntent = new Intent(context, SMSSender.class);
                                sendIntent.putExtra(EXTRA_MESSAGE, message);
                                sendIntent.putExtra(EXTRA_RECEIVERS, receivers);
                                // The resend is queued as a new request and only runs after the
                                // current worker has returned.
                                ContextCompat.startForegroundService(context, sendIntent);

                                // Calls startForeground again so the service stays in the
                                // foreground while the queued resend is pending.
                                startForeground();
                                results.release();
                            }
                        }, 30000);
                        break;
                    }
                    default:
                        // Any other result code still releases a permit, so the waiting worker is
                        // never left short.
                        results.release();
                }
            }
        };

        // RECEIVER_NOT_EXPORTED limits the receiver to this app's broadcasts. The overload taking
        // the flag exists from API 33; older releases register without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Listens only for the sent action; delivery broadcasts are not counted here.
            registerReceiver(yourReceiver, new IntentFilter(INTENT_MESSAGE_SENT),  Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(yourReceiver, new IntentFilter(INTENT_MESSAGE_SENT));
        }

        Log.d(TAG, "regsitro receiver en onCreate");

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(yourReceiver);
        // Releases the permits of the last request, so any acquire still waiting returns and the
        // worker can end.
        results.release(expected);
        super.onDestroy();
    }

    private void startForeground()
    {
        NotificationsManager.Companion.createNotificationChannel(getApplicationContext());

        com.melmelor.models.Notification notification = new com.melmelor.models.Notification();
        notification.setId(1);
        notification.setTitle(getApplicationContext().getString(R.string.app_name));
        notification.setMessage(getApplicationContext().getString(R.string.services_are_runing));

        // High priority with no sound, in the shared services group under id 1.
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);

        notification.setSound(false);

        notification.setGroup("services");

        android.app.Notification notif = NotificationsManager.Companion.getNotification(getApplicationContext(), notification, null, null);
        startForeground(notification.getId(), notif);
    }

    private static class IDGenerator {

        /**
         * Static, so the counter keeps increasing across every request and service instance in the
         * process.
         */
        private  static final AtomicInteger counter = new AtomicInteger();

        public static int nextValue(){
            return counter.getAndIncrement();
        }
    }
}
