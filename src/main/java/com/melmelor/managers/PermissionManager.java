/*
 * Checks, requests and interprets the app's runtime permissions, and opens system settings screens
 * for overlays, notification policy access, app details and battery optimization. A mode code
 * selects the permission set: 999 for the full set, and 1 for a smaller set without contacts and
 * phone state. requestPermissions must run before onRequestPermissionsResult and getPhoneName,
 * because it stores the context in appContext and both read it. The mode passed to
 * requestPermissions comes back as the request code, and that code selects which set
 * onRequestPermissionsResult tests.
 */
package com.melmelor.managers;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionManager {


    private static final  String TAG = PermissionManager.class.getSimpleName();
    /**
     * Set to true before the battery optimization screen is launched. Nothing in this class resets
     * it, so allowIgnoreBatterySave launches that screen at most once while the class stays
     * loaded.
     */
    private static boolean isShowingIgnoreBatteryDialog = false;
    /**
     * Assigned by the notification policy methods; each one fetches it again from its own context
     * before use.
     */
    private static NotificationManager notificationManager;
    /**
     * Set only by requestPermissions, so it holds whichever context the last request used.
     * onRequestPermissionsResult reads it as an Activity and getPhoneName reads it as a context.
     */
    private static Context appContext;

    /**
     * Returns true only when every permission of the chosen set is granted. 999 tests storage,
     * contacts, camera, audio recording, SMS, body sensors, phone state and fine location. 1 tests
     * the same set without contacts and phone state. Any other motive returns true without any
     * check.
     */
    public static boolean checkPermissions(int motive, Context context) {

        // Check permissions
        int permissionStorage = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionContacts = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS);
        int permissionCamera = ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA);
        int permissionRecorder = ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO);
        int permissionSMS = ContextCompat.checkSelfPermission(context,
                Manifest.permission.SEND_SMS);
        int permissionSensor = ContextCompat.checkSelfPermission(context,
                Manifest.permission.BODY_SENSORS);
        int permissionReadingCall = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE);
        int permissionFineLocation = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);

        switch (motive) {
            case 999:
                if (permissionStorage == PackageManager.PERMISSION_GRANTED &&
                        permissionContacts == PackageManager.PERMISSION_GRANTED &&
                        permissionCamera == PackageManager.PERMISSION_GRANTED &&
                        permissionRecorder == PackageManager.PERMISSION_GRANTED &&
                        permissionSMS == PackageManager.PERMISSION_GRANTED &&
                        permissionSensor == PackageManager.PERMISSION_GRANTED &&
                        permissionReadingCall == PackageManager.PERMISSION_GRANTED &&
                        permissionFineLocation == PackageManager.PERMISSION_GRANTED)
                    return true;
                break;
            case 1:
                if ( permissionStorage == PackageManager.PERMISSION_GRANTED &&
                        permissionCamera == PackageManager.PERMISSION_GRANTED &&
                        permissionRecorder == PackageManager.PERMISSION_GRANTED &&
                        permissionSMS == PackageManager.PERMISSION_GRANTED &&
                        permissionSensor == PackageManager.PERMISSION_GRANTED &&
                        permissionFineLocation == PackageManager.PERMISSION_GRANTED)
                    return true;
                break;
            default:
                return true;
        }
        return false;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////  REQUESTS PERMISSIONS  ///////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void requestPermissions(int mode, Context context) {
        // Stored for onRequestPermissionsResult and getPhoneName. It must be an Activity, since
        // both the request below and the result handler cast it.
        appContext = context; // Save context

        // Check permissions
        int permissionStorage = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionContacts = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS);
        int permissionCamera = ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA);
        int permissionAudio = ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO);
        int permissionSMS = ContextCompat.checkSelfPermission(context,
                Manifest.permission.SEND_SMS);
        int permissionSensor = ContextCompat.checkSelfPermission(context,
                Manifest.permission.BODY_SENSORS);
        int permissionReadingCall = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE);
        int permissionFineLocation = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionsCall = ContextCompat.checkSelfPermission(context,
                Manifest.permission.CALL_PHONE);

        // Si no tenemos permisos la solicitamos
        List<String> listPermissionsNeeded = new ArrayList<>();
        // Only permissions not yet granted are listed, so a repeated call after some grants asks
        // just for the rest; both modes also include CALL_PHONE here.
        switch (mode) {
            case 999:
                if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (permissionContacts != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
                }
                if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.CAMERA);
                }
                if (permissionAudio != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
                }
                if (permissionSMS != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
                }
                if (permissionSensor != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.BODY_SENSORS);
                }
                if (permissionReadingCall != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
                }
                if (permissionsCall != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
                }
                if (permissionFineLocation != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                break;
            case 1:
                if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.CAMERA);
                }
                if (permissionAudio != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
                }
                if (permissionSMS != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
                }
                if (permissionSensor != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.BODY_SENSORS);
                }
                if (permissionFineLocation != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (permissionsCall != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
                }
                break;
            default:
                break;
        }

        // An empty list means nothing is requested: either every permission of the mode is already
        // granted, or the mode is neither 999 nor 1.
        if (!listPermissionsNeeded.isEmpty()) {
            // The mode is passed as the request code, so the answer comes back under the same code
            // that onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions((Activity)appContext,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), mode);
        } else {
            Log.e(TAG,"Lista vacía");
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////// ONREQUEST PERMISSIONS RESULTS    ///////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean onRequestPermissionsResult (int requestCode, @NonNull String[] permissions,
                                  @NonNull int[] grantResults) {
        // Every known permission starts at 0, the value of PERMISSION_GRANTED, so a permission
        // absent from this result counts as granted. This matches requestPermissions, which leaves
        // out only permissions already granted. Entries named in the result arrays then overwrite
        // these defaults.
        Map<String, Integer> perms = new HashMap<>();
        // Inicializar mapa de permisos
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
        perms.put(Manifest.permission.READ_CONTACTS, 0);
        perms.put(Manifest.permission.CAMERA, 0);
        perms.put(Manifest.permission.RECORD_AUDIO, 0);
        perms.put(Manifest.permission.SEND_SMS, 0);
        perms.put(Manifest.permission.BODY_SENSORS, 0);
        perms.put(Manifest.permission.READ_PHONE_STATE, 0);
        perms.put(Manifest.permission.CALL_PHONE, 0);
        perms.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);

        // Returns true only when every permission in the set for this request code is granted; any
        // denial or an unknown code gives false. An empty grantResults, which the system sends
        // when the request is interrupted, skips all checks and also gives false.
        switch (requestCode) {
            case 999:
                //noinspection ConstantConditions
                if (grantResults.length > 0) {
                    // Index i pairs each permission name with its result, so both arrays are read
                    // as having the same length.
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Check permissions
                    if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Todos los permisos fueron concedidos
                        Log.e(TAG, "PERMISOS CONCEDIDOS");
                        return true;
                    } else {
                        // at least one permission rejected
                        Log.e(TAG, "Algunos permisos denegados");

                        // Comprobamos si el usuario clicó en "Don't ask again" para aceptar
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                        Manifest.permission.READ_CONTACTS) ||
                                ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                        Manifest.permission.CAMERA) ||
                                ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                        Manifest.permission.RECORD_AUDIO) ||
                                ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                        Manifest.permission.SEND_SMS) ||
                                ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                        Manifest.permission.BODY_SENSORS) ||
                                ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                        Manifest.permission.READ_PHONE_STATE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                        Manifest.permission.CALL_PHONE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // The permission dialog can still be shown again
                            Log.e(TAG, "Casilla no marcada");
                        } else {
                            // "Don't ask again" was checked for every permission
                            Log.e(TAG, "Casilla MARCADA");
                        }
                    }
                }
            // A partial denial only logs which rationale case applies, then falls to the final
            // return false whatever the rationale checks find.
            break;
        case 1:
            //noinspection ConstantConditions
            if (grantResults.length > 0) {
                // Same pairing as in case 999, tested below against the smaller set without
                // contacts and phone state.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check permissions
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Todos los permisos fueron concedidos
                    Log.e(TAG, "PERMISOS CONCEDIDOS");
                    return true;
                } else {
                    // at least one permission rejected
                    Log.e(TAG, "Algunos permisos denegados");

                    // Comprobamos si el usuario clicó en "Don't ask again" para aceptar
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                    Manifest.permission.CAMERA) ||
                            ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                    Manifest.permission.RECORD_AUDIO) ||
                            ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                    Manifest.permission.SEND_SMS) ||
                            ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                    Manifest.permission.BODY_SENSORS) ||
                            ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                    Manifest.permission.CALL_PHONE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext,
                                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // The permission dialog can still be shown again
                        Log.e(TAG, "Casilla no marcada");
                    } else {
                        // "Don't ask again" was checked for every permission
                        Log.e(TAG, "Casilla MARCADA");
                    }
                }
            }
        // Case 1 has no break of its own and continues here, which only leaves the switch and
        // returns false.
        default:
            break;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////  SETTINGS   //////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static void showInstalledAppDetails(String packageName, Context context) {
        // startActivity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, which
        // is not set here, so context must be an Activity. packageName picks the app whose details
        // screen opens.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static void overlayAppSettings(Context context) {
        // Opens the overlay permission screen for this app only while drawing over other apps is
        // not yet allowed; otherwise nothing happens. The new-task flag lets any context start it.
        if (!Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean isNotificationPolicyAccessGranted (Context context) {
        boolean canDoNotDisturb = true;
        // Access is checked only when the saved preference perSilenceType is 2. Any other value,
        // including the default 0 when the key is missing, returns true without asking the system.
        int perSilenceType = PreferenceManager.getDefaultSharedPreferences(context).getInt("perSilenceType", 0);
        if (perSilenceType == 2) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            canDoNotDisturb = notificationManager.isNotificationPolicyAccessGranted();
        }
        return canDoNotDisturb;
    }

    public static boolean isAvailableFilter(Context context) {
        // Unlike isNotificationPolicyAccessGranted, this asks the system every time, whatever the
        // saved preference says.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    public static void notificationPolicyAccessGranted(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Opens the screen where the user grants Do Not Disturb access; the new-task flag
            // allows starting it from a context that is not an Activity.
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // If no activity handles this settings action, resolveActivity returns null and a
            // short toast is shown instead of calling startActivity, which would otherwise throw.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                Toast.makeText(context,
                        "No available settings",
                        Toast.LENGTH_SHORT).show();
            } else {
                context.startActivity(intent);
            }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////  OTHER'S   /////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static String getPhoneName() {
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        // From Android 12 on, without BLUETOOTH_CONNECT granted, the fixed text "NO PERMISSION" is
        // returned instead of the adapter name. A device without Bluetooth has no name: null.
        if (lacksBluetoothPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT)) {
            Log.e(TAG, "getPhoneName: checkSelfPermission");
            return "NO PERMISSION";
        }
        return myDevice != null ? myDevice.getName() : null;
    }

    /**
     * True when permission, one of the Bluetooth permissions of Android 12, is not granted. Before
     * Android 12 those permissions don't exist, so nothing is missing.
     */
    public static boolean lacksBluetoothPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static void allowIgnoreBatterySave(Activity activity, int requestCode) {
        // Lets the battery optimization request launch only once; see
        // isShowingIgnoreBatteryDialog.
        if(!isShowingIgnoreBatteryDialog) {
            isShowingIgnoreBatteryDialog = true;
            Intent intent = new Intent();
            String packageName = activity.getPackageName();
            // Asks the system to exempt this app's package from battery optimization; requestCode
            // comes back with the user's answer in the activity's onActivityResult.
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static boolean isIgnoringBatterySave(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        String packageName = activity.getPackageName();
        // True when this package is already exempt from battery optimization, which is the state
        // allowIgnoreBatterySave asks the user to grant.
        boolean isWhiteListed = powerManager.isIgnoringBatteryOptimizations(packageName);
        return isWhiteListed;
    }
}
