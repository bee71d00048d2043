/*
 * Drives PermissionManager under Robolectric, partly through the host's "call" lines, whose
 * printed answers are checked, and partly by calling it directly with the host's activity and
 * application. The first checks and requests find every permission of motive 999 granted, and each
 * test then denies some through the application shadow to see which motive code looks at which
 * permission. Permission requests, settings screens and the battery-exemption screen are read back
 * from the activity and application shadows' queues.
 */
package com.melmelor.managers;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.melmelor.jobs.JobsBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSettings;

/** Permission checks by motive, requests of what is missing, results, settings screens. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest extends JobsBase {
    /**
     * Grant results in Android's codes, one entry per requested permission: 0 is
     * PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
     */
    private static final int[] GRANTED = {0};
    private static final int[] DENIED = {-1};
    @Test
    public void checksByMotiveAndAsksForTheBatteryExemptionOnce() {
        // Motive 999 answers true, then false once READ_CONTACTS is denied, so it checks contacts.
        // Motive 1 stays true with contacts denied but turns false when CAMERA is denied, and
        // motive 7 stays true with both denied.
        host.line("call PermissionManager.checkPermissions [999]");
        shadowOf(host.app).denyPermissions(READ_CONTACTS);
        host.line("call PermissionManager.checkPermissions [999]");
        host.line("call PermissionManager.checkPermissions [1]");
        shadowOf(host.app).denyPermissions(CAMERA);
        host.line("call PermissionManager.checkPermissions [1]");
        host.line("call PermissionManager.checkPermissions [7]");
        host.line("call PermissionManager.isIgnoringBatterySave");
        // Called twice, yet only one settings screen is queued below, and it carries request code
        // 7 from the argument.
        host.line("call PermissionManager.allowIgnoreBatterySave [7]");
        host.line("call PermissionManager.allowIgnoreBatterySave [7]");
        // Keeps only the lines "PermissionManager.name -> value" and strips that prefix, leaving
        // in order the six answers of the calls that return something; allowIgnoreBatterySave
        // prints no answer line.
        assertEquals("true\nfalse\ntrue\nfalse\ntrue\nfalse\n", printed.toString()
                .replaceAll("(?m)^(?!PermissionManager\\.\\w+ -> ).*\n", "").replaceAll("PermissionManager\\.\\w+ -> ", ""));
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.intent.getAction());
        assertEquals("package:com.melmelor", asked.intent.getDataString());
        assertEquals(7, asked.requestCode);
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        // Only once the power manager shadow reports the exemption for this package does
        // isIgnoringBatterySave turn true.
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("com.melmelor", true);
        assertTrue(PermissionManager.isIgnoringBatterySave(host.activity));
    }

    @Test
    public void requestsOnlyWhatIsMissingAndAnswersByRequestCode() {
        // With every permission granted, nothing is requested.
        PermissionManager.requestPermissions(999, host.activity);
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
        shadowOf(host.app).denyPermissions(READ_CONTACTS, CAMERA);
        PermissionManager.requestPermissions(999, host.activity);
        // Only the missing permissions are asked for, in the order READ_CONTACTS, CAMERA.
        assertRequested(999, READ_CONTACTS, CAMERA);
        PermissionManager.requestPermissions(1, host.activity);
        assertRequested(1, CAMERA);
        shadowOf(host.app).denyPermissions(CALL_PHONE);
        PermissionManager.requestPermissions(1, host.activity);
        // Motive 1 covers CAMERA and CALL_PHONE but not READ_CONTACTS, even though contacts are
        // still denied.
        assertRequested(1, CAMERA, CALL_PHONE);
        ShadowActivity.PermissionsRequest last = shadowOf(host.activity).getLastRequestedPermission();
        // Motive 5 asks for nothing here: the latest request is the very same object as before,
        // compared by identity.
        PermissionManager.requestPermissions(5, host.activity);
        assertTrue(last == shadowOf(host.activity).getLastRequestedPermission());

        // A granted CAMERA answers true under codes 999 and 1, while a denial, empty arrays, or
        // code 5 all give false.
        String[] camera = {CAMERA};
        assertTrue(PermissionManager.onRequestPermissionsResult(999, camera, GRANTED));
        assertFalse(PermissionManager.onRequestPermissionsResult(999, camera, DENIED));
        assertFalse(PermissionManager.onRequestPermissionsResult(999, new String[0], new int[0]));
        assertTrue(PermissionManager.onRequestPermissionsResult(1, camera, GRANTED));
        assertFalse(PermissionManager.onRequestPermissionsResult(5, camera, GRANTED));
    }

    @Test
    public void phoneNameIsNullWithoutBluetooth() {
        PermissionManager.requestPermissions(999, host.activity);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With Bluetooth reported unsupported there is no adapter to read a name from, and
        // getPhoneName gives null instead of failing.
        assertNull(PermissionManager.getPhoneName());
    }

    @Test
    public void opensSettingsScreensOnlyWhenNeeded() {
        PermissionManager.showInstalledAppDetails("com.melmelor", host.activity);
        Intent details = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.melmelor", details.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        // When overlay drawing is already allowed nothing is started; otherwise the overlay
        // permission screen is started from the application context.
        PermissionManager.overlayAppSettings(host.app);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(false);
        PermissionManager.overlayAppSettings(host.app);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(host.app).getNextStartedActivity().getAction());

        // With policy access refused, the answer is still true while perSilenceType is unset and
        // turns false once it is 2, so the access matters only for that silence type.
        shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(false);
        assertTrue(PermissionManager.isNotificationPolicyAccessGranted(host.app));
        assertFalse(PermissionManager.isAvailableFilter(host.app));
        prefs().edit().putInt("perSilenceType", 2).commit();
        assertFalse(PermissionManager.isNotificationPolicyAccessGranted(host.app));
    }

    /**
     * Checks the activity's latest permission request: its code and the exact permissions in their
     * order.
     */
    private void assertRequested(int code, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
    }
}
