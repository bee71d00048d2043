/*
 * Static facade that client apps call to log in, fetch and cache account data, raise alarms and
 * switch alarm triggers such as Bluetooth beacons, fall detection and a countdown timer. Most
 * entry points first check that a session token is stored in the default shared preferences. The
 * login paths write that token and then call downloadUserData, which saves the user in the lazily
 * built DatabaseHelper; logout clears both. Network work is handed to ServiceManager or
 * VolleyRequest, and each result reaches the caller through a CallbackClientReturn that carries a
 * value and a success flag. Alarms go through a fresh BaseSendAlarm that is initialised first and
 * used two seconds later.
 */
package com.melmelor.bridge;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.melmelor.beacon.HelpMeBeacon;
import com.melmelor.database.DatabaseHelper;
import com.melmelor.database.model.ActiveAlarm;
import com.melmelor.database.model.AlarmHistory;
import com.melmelor.database.model.Beneficiary;
import com.melmelor.database.model.Caregiver;
import com.melmelor.database.model.Contract;
import com.melmelor.database.model.User;
import com.melmelor.managers.ActivationMethodManager;
import com.melmelor.managers.FlowerManager;
import com.melmelor.managers.GroupsManager;
import com.melmelor.managers.PermissionManager;
import com.melmelor.models.HTTPTYPE;
import com.melmelor.models.HelpMe;
import com.melmelor.module.R;
import com.melmelor.services.AccelerometerService;
import com.melmelor.services.IBeaconService;
import com.melmelor.services.ServiceConstants;
import com.melmelor.services.ServiceManager;
import com.melmelor.services.callbacks.CallbackBluetooth;
import com.melmelor.services.callbacks.CallbackClientReturn;
import com.melmelor.services.callbacks.CallbackDrop;
import com.melmelor.services.callbacks.CallbackGetActiveAlarm;
import com.melmelor.services.callbacks.CallbackGetAlarmHistories;
import com.melmelor.services.callbacks.CallbackGetBeneficaryAlarmHistories;
import com.melmelor.services.callbacks.CallbackGetBeneficiaries;
import com.melmelor.services.callbacks.CallbackGetBeneficiaryActiveAlarm;
import com.melmelor.services.callbacks.CallbackGetCaregivers;
import com.melmelor.services.callbacks.CallbackGetContracts;
import com.melmelor.services.callbacks.CallbackGetUserInfo;
import com.melmelor.services.callbacks.CallbackLogin;
import com.melmelor.services.callbacks.CallbackLoginMMM;
import com.melmelor.utils.DeviceInfoManager;
import com.melmelor.utils.Shared;
import com.melmelor.utils.VolleyRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type parameter only serves the instance method generateMap. Every other member is static, so
 * callers use the class without making instances, and helpContract builds a throwaway
 * ClientFunctions<HelpMe> just to flatten its model.
 */
public class ClientFunctions<T> {


    public static CallbackBluetooth callbackBluetooth;

    private static final String TAG = ClientFunctions.class.getSimpleName();
    /**
     * tokenAvailable shows this as a Toast and writes it to the log, and each gated method that
     * finds no token logs it again.
     */
    private static final String MISSINGTOKEN = "User must log in first. Token not valid.";


    private static DatabaseHelper databaseHelper;
    /**
     * Created on the first call and kept for the life of the process. Later calls return the same
     * helper, which was built with whichever context arrived first, and their own context argument
     * is ignored.
     */
    public static DatabaseHelper getDatabaseHelper(Context context){
        if (databaseHelper == null){
            databaseHelper = new DatabaseHelper(context);
        }
        return databaseHelper;
    }

    private static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };



    /**
     * Stores the chosen base address under "environment" in the private "helpMePreferences" file
     * and also sets ServiceConstants.URL.BASE, which later request URLs such as the one in
     * helpContract are built from. This file is a separate store from the default preferences that
     * hold the session token. An environment with no matching case changes nothing.
     */
    public static void setEnvironment(Context context, ServiceConstants.URL.ENVIRONMENTS environment){
        SharedPreferences preferences = context.getSharedPreferences("helpMePreferences", Context.MODE_PRIVATE);
        switch (environment){

            case PROD: preferences.edit().putString("environment", "https://api.vendor.example/appservices/webservices/").apply();
                ServiceConstants.URL.BASE = "https://api.vendor.example/appservices/webservices/";
                break;
            case PREPROD: preferences.edit().putString("environment", "https://preprod.vendor.example:49004/appservices/webservices/").apply();
                ServiceConstants.URL.BASE = "https://preprod.vendor.example:49004/appservices/webservices/";
                break;
            case LOCAL:
                preferences.edit().putString("environment", "http://192.168.254.66:8080/appservices/webservices/").apply();
                ServiceConstants.URL.BASE = "http://192.168.254.66:8080/appservices/webservices/";
                break;
        }
    }


    /**
     * Requests nine runtime permissions in one batch through Dexter. Both outcomes call back with
     * success true, so only the string tells them apart: "Granted" when every permission was
     * granted and "Not Granted" otherwise. Callers must compare the string, not the flag.
     */
    public static void askPermissions(Context context, final CallbackClientReturn<String> callbackClientReturn){

        Dexter.withContext(context)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.BODY_SENSORS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()){
                    callbackClientReturn.callbackReturn("Granted",true);
                }
                else {
                    callbackClientReturn.callbackReturn("Not Granted", true);
                }
            }
            // Continues the request at once, so no explanation step is shown before the permission
            // prompt.
            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * Sends the password through FlowerManager.toSHA1 rather than as entered. The caller gets the
     * token with true, or the server message with false on phoneNotFound and on error.
     */
    public static void login(Context context, final String userId, String password, String deviceId, String token, String notificationId, final CallbackClientReturn<String> callbackClientReturn) {


        ServiceManager.login(context, userId, FlowerManager.toSHA1(password), deviceId, token, notificationId, new CallbackLogin() {
            @Override
            public void loginCorrect(String userToken, boolean dataPusher) {
                Log.i(TAG, userToken);

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The token has to be saved before downloadUserData runs, because that method
                // checks the stored token. This works since apply() updates the in-memory
                // preferences immediately.
                preferences.edit().putString("token", userToken).apply();
                preferences.edit().putString("userId", userId).apply();

                ClientFunctions.downloadUserData(context, userToken);

                callbackClientReturn.callbackReturn(userToken, true);
            }

            @Override
            public void phoneNotFound(String message) {
                Log.e(TAG, "phoneNotFound");
                Log.e(TAG, message);
                callbackClientReturn.callbackReturn(message, false);
            }

            @Override
            public void error(String message) {
                Log.e(TAG,message);
                callbackClientReturn.callbackReturn(message,false);

            }
        });
    }

    /**
     * Wipes every table through deleteAll, clears the login flags and sets the token to an empty
     * string, which tokenAvailable treats as logged out. It then disables all activation methods
     * and stops the groups service. A null callback is allowed, and the userId preference is left
     * as it was.
     */
    public static void logout(Context context, CallbackClientReturn<String> callbackClientReturn){
        ClientFunctions.getDatabaseHelper(context).deleteAll();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("logged", false).apply();
        preferences.edit().putString("token", "").apply();
        preferences.edit().putBoolean("lastStateContract", false).apply();

        ActivationMethodManager.disableAll(context);
        GroupsManager.stopService(context);

        if(callbackClientReturn!=null) callbackClientReturn.callbackReturn("success", true);
    }

    private static void logError(String message){
        Log.e(TAG, message);
    }

    /**
     * Changes the adapter only when its current state differs from the requested one, so repeated
     * calls do nothing. When PermissionManager reports that BLUETOOTH_CONNECT is lacking, the
     * method returns without changing the adapter and without telling the caller.
     */
    public static void setBluetooth(boolean enable, Context context) {

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            if (PermissionManager.lacksBluetoothPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                return;
            }
            bluetoothAdapter.enable();
        } else if (!enable && isEnabled) {
            if (PermissionManager.lacksBluetoothPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                return;
            }

            bluetoothAdapter.disable();
        }
    }

    /**
     * Requires a token. It turns Bluetooth on, inflates the sample layout, lets HelpMeBeacon wire
     * that view to the Bluetooth manager and shows it as the custom title of a dialog. The
     * callback gets TRUE as soon as the dialog is shown, not when pairing finishes, and with no
     * token the callback is never called.
     */
    public static void loadBluetoothPairing(Activity activity, Context context, CallbackClientReturn<Boolean> callbackClientReturn) {

        if (tokenAvailable(context)) {
            setBluetooth(true, context);


            BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = LayoutInflater.from(context);

            View beaconView = inflater.inflate(R.layout.sample, null);

            new HelpMeBeacon().init(beaconView, context, activity, bluetoothManager);

            builder.setCustomTitle(beaconView);
            builder.show();

            if (callbackClientReturn != null) callbackClientReturn.callbackReturn(Boolean.TRUE, true);
        } else {
            logError(MISSINGTOKEN);
        }
    }

    /**
     * Exchanges an external token through ServiceManager.loginMMM. On success the returned token
     * and contract number become "token" and "userId", and the external token is kept under
     * "mmmUserId". User data is downloaded before the caller is told. Both failure paths pass the
     * message with false.
     */
    public static void loginWithToken(Context context, String externalToken, final CallbackClientReturn<String> callbackClientReturn){
        ServiceManager.loginMMM(context, externalToken, new CallbackLoginMMM() {
            @Override
            public void loginCorrect(String token, String contractNumber) {

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                preferences.edit().putString("token", token).apply();
                preferences.edit().putString("userId", contractNumber).apply();
                preferences.edit().putString("mmmUserId", externalToken).apply();

                ClientFunctions.downloadUserData(context, token);

                callbackClientReturn.callbackReturn(token, true);
            }

            @Override
            public void phoneNotFound(String message) {
                Log.e(TAG, message);
                callbackClientReturn.callbackReturn(message, false);
            }

            @Override
            public void error(String message) {
                Log.e(TAG, message);
                callbackClientReturn.callbackReturn(message, false);
            }
        });
    }

    /**
     * Same flow as loginWithToken but through the caregiver login call. It writes the same
     * preferences in the same order and follows the same callback contract.
     */
    public static void loginWithMMMCaregiver(Context context, String externalToken, final CallbackClientReturn<String> callbackClientReturn) {
        ServiceManager.loginWithMMMCaregiver(context, externalToken, new CallbackLoginMMM() {
            @Override
            public void loginCorrect(String token, String contractNumber) {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                preferences.edit().putString("token", token).apply();
                preferences.edit().putString("userId", contractNumber).apply();
                preferences.edit().putString("mmmUserId", externalToken).apply();

                downloadUserData(context, token);
                callbackClientReturn.callbackReturn(token, true);
            }

            @Override
            public void phoneNotFound(String message) {
                Log.e(TAG, message);
                callbackClientReturn.callbackReturn(message, false);
            }

            @Override
            public void error(String message) {
                Log.e(TAG, message);
                callbackClientReturn.callbackReturn(message, false);
            }
        });
    }

    /**
     * Fetches the profile for tokenSession and inserts the user into the local database when one
     * comes back; the language, notification and device lists are not kept. The stored token only
     * gates the call, while tokenSession is what getUserInfo receives. Errors are only logged, and
     * the caller is never told the outcome.
     */
    public static void downloadUserData(Context context, String tokenSession){

        if (tokenAvailable(context)) {
            ServiceManager.getUserInfo(context, tokenSession, new CallbackGetUserInfo() {
                @Override
                public void finish(User user, ArrayList<String> languages, ArrayList<String> notificationMethods, ArrayList<String> devices) {
                    if(user!=null) ClientFunctions.getDatabaseHelper(context).insertUser(user);
                }

                @Override
                public void error(String message) {
                    Log.e(TAG, message);
                }
            });
        } else {
            logError(MISSINGTOKEN);
        }
    }

    /**
     * Replaces the stored contracts with the server list and only then sets "logged" to true, so
     * that flag marks a finished contract download rather than a successful login. Errors are only
     * logged.
     */
    public static void downloadContracts(Context context) {

        if (tokenAvailable(context)) {
            ServiceManager.getContracts(context, new CallbackGetContracts() {
                @Override
                public void error(String message) {
                    Log.e(TAG, message);
                }

                @Override
                public void finish(ArrayList<Contract> responseContractModel) {
                    ClientFunctions.getDatabaseHelper(context).replaceContracts(responseContractModel);

                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    preferences.edit().putBoolean("logged", true).apply();
                }
            });
        } else {
            logError(MISSINGTOKEN);
        }
    }

    /**
     * Initialises a new BaseSendAlarm now and sends through it two seconds later. The Handler is
     * bound to the calling thread's Looper, so this must be called from a thread that has one,
     * such as the main thread. The callback comes from BaseSendAlarm; with no token it is never
     * called.
     */
    public static void sendAlarm(final Context context, final CallbackClientReturn<String> callbackClientReturn) {
        if (tokenAvailable(context)) {
            final BaseSendAlarm baseSendAlarm = new BaseSendAlarm();
            baseSendAlarm.init(context);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    baseSendAlarm.sendAlarm(context, callbackClientReturn);
                }
            }, 2000);
        } else {
            logError(MISSINGTOKEN);
        }
    }

    /**
     * Same delayed flow as the overload above, passing the alarm type through to BaseSendAlarm.
     */
    public static void sendAlarm(final Context context, final int type, final CallbackClientReturn<String> callbackClientReturn) {
        if (tokenAvailable(context)) {
            final BaseSendAlarm baseSendAlarm = new BaseSendAlarm();
            baseSendAlarm.init(context);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    baseSendAlarm.sendAlarm(context, type, callbackClientReturn);
                }
            }, 2000);
        } else {
            logError(MISSINGTOKEN);
        }
    }

    /**
     * Same delayed flow, but raises the alarm for the given terminal through sendCaregiverAlarm.
     */
    public static void sendCaregiverAlarm(final Context context, final String terminal, final CallbackClientReturn<String> callbackClientReturn) {
        if (tokenAvailable(context)) {
            final BaseSendAlarm baseSendAlarm = new BaseSendAlarm();
            baseSendAlarm.init(context);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    baseSendAlarm.sendCaregiverAlarm(context, terminal, callbackClientReturn);
                }
            }, 2000);
        } else {
            logError(MISSINGTOKEN);
        }
    }

    /**
     * Only switches Bluetooth on unless at least one user beacon is stored. After three seconds it
     * stops any running IBeaconService, which also disables the Bluetooth button method. It then
     * reads the beacon list again and restarts the service and re-enables the method only if
     * beacons remain, so beacons deleted during the wait leave the service stopped.
     */
    public static void startBluetoothService(final Context context) {

        if (tokenAvailable(context)) {
            ClientFunctions.setBluetooth(true, context);

            if (ClientFunctions.getDatabaseHelper(context).getAllUserBeacons().size() > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ClientFunctions.stopBluetoothService(context);

                        if (ClientFunctions.getDatabaseHelper(context).getAllUserBeacons().size() > 0) {
                            context.startService(new Intent(context, IBeaconService.class));
                            ActivationMethodManager.setEnabled(context, ActivationMethodManager.METHOD_BLUETOOTH_BUTTON, true);
                        }
                    }
                }, 3000);
            }

        } else {
            logError(MISSINGTOKEN);
        }
    }

    /**
     * With a token, starts AccelerometerService and enables the abrupt-blow method through
     * ActivationMethodManager with the fixed arguments shown.
     */
    public static void startFallDetection(Activity activity, Context context, CallbackDrop callbackDrop) {

        if (tokenAvailable(context)) {

            Intent intent = new Intent(context, AccelerometerService.class);
            context.startService(intent);
            ActivationMethodManager.setEnabledAbruptBlow(context, true, false, 0, 0, 10);
        } else {
            logError(MISSINGTOKEN);
        }
    }

    /**
     * Reverses startFallDetection without a token check, so it also works after logout.
     */
    public static void stopFallDetection(Context context) {
        Intent intent = new Intent(context, AccelerometerService.class);
        context.stopService(intent);
        ActivationMethodManager.disableAbruptBlow(context);
    }

    /**
     * A token counts as present when the stored string is not empty, and a missing key reads as
     * empty. On failure it shows a long Toast, so it must run where a Toast can be shown, and it
     * also logs the message.
     */
    private static Boolean tokenAvailable(Context context) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String token = preferences.getString("token", "");

        if (!token.equals("")) {
            return true;
        } else {
            Toast.makeText(context, MISSINGTOKEN, Toast.LENGTH_LONG).show();
            logError(MISSINGTOKEN);
            return false;
        }
    }

    /**
     * Flattens the model into string pairs for a form POST, using only the fields declared on its
     * own class and not inherited ones; null fields are skipped. ArrayList values become Gson
     * JSON, object arrays use Arrays.toString and every other value uses toString. For example, a
     * list field holding "a" and "b" yields ["a","b"], while a String[] holding the same yields
     * [a, b].
     */
    private Map<String, String> generateMap(T model) throws IllegalAccessException {
        Map<String, String> data = new HashMap<>();

        Field[] fields = model.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Needed to read private fields; without it, get throws IllegalAccessException.
            field.setAccessible(true);
            if (field.get(model) != null) {
                if (field.get(model) instanceof ArrayList<?>) {
                    Gson gson = new GsonBuilder().create();
                    data.put(field.getName(), gson.toJson(field.get(model)));
                } else if(field.getType().isArray()){
                    Object[] toParse = (Object[]) field.get(model);
                    data.put(field.getName(), Arrays.toString(toParse));
                }
                else {
                    data.put(field.getName(), field.get(model).toString());
                }
            }
        }
        return data;
    }


    /**
     * Fills the model's device fields, then fetches the Firebase messaging token asynchronously to
     * use as its push id; if that fetch fails the callback gets null. The model, with any shared
     * photo, is flattened by generateMap and posted to the token endpoint. If the map cannot be
     * built, no request is sent and loginCallback is not called.
     */
    public static void helpContract(Context context,HelpMe helpMeModel, LoginCallback loginCallback) {

        helpMeModel.setImei(DeviceInfoManager.getIMEI(context));
        helpMeModel.setOsVersion(DeviceInfoManager.getOSVersion());
        helpMeModel.setModel(DeviceInfoManager.getModel());
        helpMeModel.setMaker(DeviceInfoManager.getManufacturer());

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "Fetching FCM registration token failed", task.getException());
                            loginCallback.callback(null);
                            return;
                        }

                        // Get new FCM registration token
                        helpMeModel.setPushid(task.getResult());
                        if(Shared.Companion.getPhoto()!=null){
                            helpMeModel.setPhoto(Shared.Companion.getPhoto());
                        }

                        Map<String, String> requestData = null;

                        try {
                            requestData = new ClientFunctions<HelpMe>().generateMap(helpMeModel);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            Log.e(TAG, e.getMessage());
                        }

                        if(requestData!=null) {
                            new VolleyRequest().request(context, ServiceConstants.URL.BASE + "SDK_002_GET_TOKEN.php", HTTPTYPE.POST, requestData, new VolleyCallback() {
                                @Override
                                public void callback(Object result) {
                                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                                    try {
                                        // Expects a JSONObject with sessionToken and email, which
                                        // become "token" and "userId". A missing key makes get
                                        // throw JSONException, and the callback then gets null.
                                        // The token is saved before downloadUserData so its
                                        // stored-token check passes on a first login.
                                        preferences.edit().putString("token", (String) ((JSONObject) result).get("sessionToken")).apply();
                                        preferences.edit().putString("userId", (String) ((JSONObject) result).get("email")).apply();

                                        ClientFunctions.downloadUserData(context, (String) ((JSONObject) result).get("sessionToken"));

                                        loginCallback.callback((String) ((JSONObject) result).get("sessionToken"));
                                    } catch (JSONException e) {
                                        Log.e(TAG, e.getMessage());
                                        e.printStackTrace();
                                        loginCallback.callback(null);
                                    }
                                }
                            });
                        }
                    }
                });

    }

    /**
     * Also called by startBluetoothService before each restart. It has no token check, so it still
     * runs after logout.
     */
    public static void stopBluetoothService(Context context) {
        context.stopService(new Intent(context, IBeaconService.class));
        ActivationMethodManager.setEnabled(context, ActivationMethodManager.METHOD_BLUETOOTH_BUTTON, false);

    }

    /**
     * Enables the timer method through ActivationMethodManager, then reads back its end timestamp
     * and counts down the difference from now, ticking every second. When the count runs out it
     * raises a normal alarm through sendAlarm, which checks the token again and adds its own
     * two-second delay.
     */
    public static void startTimerAlarm(final Context context, final CallbackClientReturn<String> callbackClientReturn) {

        if (tokenAvailable(context)) {

            ActivationMethodManager.setEnabledTimer(context, true, 300000, "0000", true);

            // If the stored end time has already passed, the difference is zero or negative and
            // CountDownTimer finishes at once on start, so the alarm is sent immediately.
            final Long millisUntilTimerEnd = ActivationMethodManager.getTimestampTimer(context) - Calendar.getInstance().getTimeInMillis();

            CountDownTimer cdt = new CountDownTimer(millisUntilTimerEnd, 1000) {

                public void onTick(long milliseconds) {
                    updateTimerText(milliseconds);
                    Log.d(TAG, "milliseconds: " + String.valueOf(milliseconds));
                }

                public void onFinish() {
                    sendAlarm(context, callbackClientReturn);
                }
            };

            cdt.start();

        } else {
            logError(MISSINGTOKEN);
        }
    }

    /**
     * Splits the remaining milliseconds into whole hours, minutes and seconds by repeated division
     * and subtraction. For 3,725,000 ms this gives 1 hour, leaving 125,000 ms, then 2 minutes,
     * leaving 5,000 ms, then 5 seconds.
     */
    public static void updateTimerText(long milliseconds) {

        int hours = (int) (milliseconds / 3600000);
        milliseconds = milliseconds - hours * 3600000;
        int minutes = (int) (milliseconds / 60000);
        milliseconds = milliseconds - minutes * 60000;
        int seconds = (int) (milliseconds / 1000);

    }




    /**
     * Relays the server's alarm history list with true, or logs the error and returns null with
     * false. Unlike the token-gated methods above, it does not check for a stored token first.
     */
    public static void getAlarmHistories(Context context, final CallbackClientReturn<ArrayList<AlarmHistory>> callbackClientReturn) {
        ServiceManager.getAlarmHistories(context, new CallbackGetAlarmHistories() {
            @Override
            public void finish(ArrayList<AlarmHistory> alarmHistories) {
                callbackClientReturn.callbackReturn(alarmHistories, true);
            }

            @Override
            public void error(String message) {
                Log.e(TAG, message);
                callbackClientReturn.callbackReturn(null, false);
            }
        });
    }

    /**
     * Passes the active alarm straight through with true; on error it logs the message and returns
     * null with false.
     */
    public static void getActiveAlarm(Context context, final CallbackClientReturn<ActiveAlarm> activeAlarmCallbackClientReturn) {
        ServiceManager.getActiveAlarm(context, new CallbackGetActiveAlarm() {
            @Override
            public void finish(ActiveAlarm activeAlarmResponse) {
                activeAlarmCallbackClientReturn.callbackReturn(activeAlarmResponse, true);
            }

            @Override
            public void error(String message) {
                Log.e(TAG, message);
                activeAlarmCallbackClientReturn.callbackReturn(null, false);
            }
        });
    }

    /**
     * Returns the caregiver list with true, or null with false; the error message is dropped
     * rather than logged.
     */
    public static void getCaregivers(Context context, final CallbackClientReturn<ArrayList<Caregiver>> caregiverResponseCallbackClientReturn) {
        ServiceManager.getCaregivers(context, new CallbackGetCaregivers() {
            @Override
            public void finish(ArrayList<Caregiver> caregiverResponse) {
                caregiverResponseCallbackClientReturn.callbackReturn(caregiverResponse, true);
            }

            @Override
            public void error(String message) {
                caregiverResponseCallbackClientReturn.callbackReturn(null, false);
            }
        });
    }

    /**
     * Passes the beneficiary list through the same way; an error gives null and false without
     * logging.
     */
    public static void getBeneficiaries(Context context, final CallbackClientReturn<ArrayList<Beneficiary>> beneficiaryResponseCallbackClientReturn) {
        ServiceManager.getBeneficiaries(context, new CallbackGetBeneficiaries() {
            @Override
            public void finish(ArrayList<Beneficiary> beneficiaryResponse) {
                beneficiaryResponseCallbackClientReturn.callbackReturn(beneficiaryResponse, true);
            }

            @Override
            public void error(String message) {
                beneficiaryResponseCallbackClientReturn.callbackReturn(null, false);
            }
        });
    }


    /**
     * Fetches the history for the beneficiary identified by terminal, which is handed to
     * ServiceManager unchanged; an error gives null with false.
     */
    public static void getBeneficiaryAlarmHistories(Context context,String terminal, final CallbackClientReturn<ArrayList<AlarmHistory>> callbackClientReturn) {
        ServiceManager.getBeneficiaryAlarmHistories(context, terminal, new CallbackGetBeneficaryAlarmHistories() {
            @Override
            public void finish(ArrayList<AlarmHistory> alarmHistories) {
                callbackClientReturn.callbackReturn(alarmHistories, true);
            }

            @Override
            public void error(String message) {
                callbackClientReturn.callbackReturn(null, false);
            }
        });
    }
    /**
     * Returns the active alarm for the given beneficiary terminal as received; an error gives null
     * with false.
     */
    public static void getBeneficiaryActiveAlarm(Context context, String terminal, final CallbackClientReturn<ActiveAlarm> activeAlarmCallbackClientReturn) {
        ServiceManager.getBeneficiaryActiveAlarm(context, terminal, new CallbackGetBeneficiaryActiveAlarm() {
            @Override
            public void finish(ActiveAlarm activeAlarmResponse) {
                activeAlarmCallbackClientReturn.callbackReturn(activeAlarmResponse, true);
            }

            @Override
            public void error(String message) {
                activeAlarmCallbackClientReturn.callbackReturn(null, false);
            }
        });
    }

    private static void startActivityForResult(Intent intent, int requestCode) {
    }

}
