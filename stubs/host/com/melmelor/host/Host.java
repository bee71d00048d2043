// The host of the start and of the job tests: it plays Android (under Robolectric) and Flutter's Dart
// side for the app. It starts the web-services and relay stand-ins on 127.0.0.1, points the app at
// them through the saved environment setting, launches the app (Application, then MainActivity
// through configureFlutterEngine), and then carries out lines that a user writes:
//   METHOD [JSON]            invoke METHOD on channel "com.melmelor", print the answer
//   wait MS                  let MS of clock time pass (handlers, countdowns, alarms)
//   push JSON                hand an FCM data message to MyFirebaseMessagingService
//   sensor X Y Z [COUNT [EVERY_MS]]   accelerometer samples
//   location LAT LNG         a location fix
//   beacon HEXRECORD MAC     a Bluetooth LE advertisement
//   tap TEXT                 the user taps the view showing TEXT (a button or a list row) in a dialog
//   master JSON              the smart-control master sends a command through the relay
//   call Class.method [JSON args]     call a public method of the app's own classes
//   # ...                    a comment
// Like Android it runs the services the app starts and stops, delivers broadcasts and fires alarms;
// it prints what the app sends to Dart, services started and stopped, notifications and SMS.
package com.melmelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melmelor.MainActivity;
import com.melmelor.services.fcm.MyFirebaseMessagingService;
import com.melmelor.websockets.WebSockets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class Host {
    private static final String CHANNEL = "com.melmelor";
    private static final String[] PACKAGES = {"", ".bridge", ".base", ".managers", ".services", ".utils",
            ".database", ".beacon", ".websockets", ".services.fcm"};
    private static final long ANSWER_TIMEOUT_MS = 60000;

    private final PrintStream out;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    private final Map<android.app.Notification, Boolean> seenNotifications = new IdentityHashMap<>();
    private final Map<android.app.Dialog, Boolean> seenDialogs = new IdentityHashMap<>();
    public WebServicesStandIn webServices;
    public RelayStandIn relay;
    public Application app;
    public MainActivity activity;
    public BinaryMessenger messenger;
    /** Whether "wait" lets the wall clock pass too, as on a device (tests keep to Robolectric's clock). */
    public boolean realTime = true;
    /** What the radio reports for each SMS part sent (a test may set a failure such as RESULT_ERROR_RADIO_OFF). */
    public int radioResult = Activity.RESULT_OK;
    /** This device's id (Settings.Secure.ANDROID_ID), which a smart-control push names. */
    public static final String DEVICE_ID = "5f3c9a1e7b2d4068";
    private final List<org.robolectric.android.controller.ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<org.robolectric.shadows.ShadowActivity.PermissionsRequest, Boolean> answered = new IdentityHashMap<>();

    public Host(PrintStream out) {
        this.out = out;
    }

    /** Starts the stand-ins and the app, and grants the permissions the user would grant. */
    public Host start(String seedFile) throws IOException {
        webServices = new WebServicesStandIn(Paths.get(seedFile));
        HostGeocoderShadow.load(Paths.get(seedFile));
        webServices.start();
        try {
            relay = RelayStandIn.startOnLoopback();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        relay.setReportListener((masterUuid, json) -> out.println("slave -> " + json));
        app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, DEVICE_ID);
        // The device plays the sounds the app names (the placeholder sounds last a second).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The saved settings point the app at this machine's stand-ins; Robolectric made the
        // Application already, so it starts again as after a restart, reading them back.
        app.getSharedPreferences("helpMePreferences", Context.MODE_PRIVATE).edit()
                .putString("environment", webServices.getBaseUrl()).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(WebSockets.PREF_RELAY_URL, relay.getUrl()).commit();
        // A new process: nothing an earlier run in this JVM cached in statics (another data directory) carries over.
        fresh(com.melmelor.managers.GroupsManager.class, "databaseHelper", null);
        fresh(com.melmelor.bridge.ClientFunctions.class, "databaseHelper", null);
        fresh(com.melmelor.beacon.HelpMeBeacon.class, "databaseHelper", null);
        fresh(com.melmelor.beacon.BluetoothBeaconScanner.class, "databaseHelper", null);
        fresh(com.melmelor.beacon.BluetoothBeaconScanner.class, "openAlert", true);
        app.onCreate();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDart(new BinaryMessenger.Dart() {
            @Override
            public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result result) {
                out.println("dart <- " + channel + " " + method + " " + gson.toJson(arguments));
            }

            @Override
            public void onEvent(String channel, String kind, Object value) {
                out.println("dart <- " + channel + " " + kind + " " + gson.toJson(value));
            }
        });
        messenger.listen("com.melmelor/timealert", null);
        messenger.listen("com.melmelor/videosent", null);
        pump();
        return this;
    }

    /** Sets a static of the app's classes as a new process would have it. */
    public static void fresh(Class<?> type, String name, Object value) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() throws InterruptedException {
        webServices.stop();
        relay.stop();
    }

    /** Carries out each line of the reader until it ends. */
    public void run(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line(line);
        }
    }

    /** Carries out one line. */
    public void line(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] head = line.split("\\s+", 2);
        String rest = head.length > 1 ? head[1].trim() : "";
        try {
            switch (head[0]) {
                case "wait": passTime(Long.parseLong(rest), realTime); break;
                case "push": push(rest); break;
                case "sensor": sensor(rest.split("\\s+")); break;
                case "location": location(rest.split("\\s+")); break;
                case "beacon": beacon(rest.split("\\s+")); break;
                case "tap": tap(rest); break;
                case "master": relay.sendFromMaster(rest); passTime(200, true); break;
                case "call": call(rest); break;
                default: invoke(head[0], rest.isEmpty() ? null : toDart(JsonParser.parseString(rest)));
            }
        } catch (Exception e) {
            out.println(head[0] + " -> failed " + e);
        }
    }

    /** Dart invokes a method on the app's channel; the answer is printed once it comes. */
    public void invoke(final String method, Object arguments) {
        final boolean[] answered = {false};
        messenger.invoke(CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answered[0] = true;
                out.println(method + " -> " + gson.toJson(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answered[0] = true;
                out.println(method + " -> error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                answered[0] = true;
                out.println(method + " -> notImplemented");
            }
        });
        long end = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        pump();
        while (!answered[0] && System.currentTimeMillis() < end) {
            passTime(20, true);
        }
        if (!answered[0]) out.println(method + " -> no answer");
    }

    /** Lets clock time pass; with realTime the clock follows the wall clock, as on a device. */
    public void passTime(long ms, boolean realTime) {
        long target = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < target) {
            long step = Math.min(20, target - SystemClock.uptimeMillis());
            if (realTime) {
                try {
                    Thread.sleep(step);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            pump();
        }
        pump();
    }

    /** What Android does between two moments: runs due work, services, alarms, broadcasts. */
    public void pump() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean more = fireAlarms() | runServices() | radio() | runScreens();
            if (!more) break;
        }
        printNotifications();
        printDialogs();
    }

    private boolean runServices() {
        boolean any = false;
        Intent intent;
        // Stops first: a stop asked for before a start of the same service (a restart) must not end it;
        // a stop of a service not running does nothing, as on Android.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            any = true;
            Class<? extends Service> type = serviceClass(intent);
            if (type != null && services.containsKey(type)) stopService(type);
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            Class<? extends Service> type = serviceClass(intent);
            if (type == null) continue;
            ServiceController<? extends Service> controller = services.get(type);
            if (controller != null && stoppedBySelf(type)) {
                stopService(type); // it stopped itself before this start, which gets a new one
                controller = null;
            }
            if (controller == null) {
                out.println("service started: " + type.getSimpleName());
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
                startIds.put(type, 0);
            }
            controller.withIntent(intent).startCommand(0, startIds.merge(type, 1, Integer::sum));
        }
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (stoppedBySelf(type)) {
                any = true;
                stopService(type);
            }
        }
        return any;
    }

    /** As on Android, stopSelf(startId) stops a service only when startId is its latest start. */
    private boolean stoppedBySelf(Class<?> type) {
        int id = shadowOf(services.get(type).get()).getStopSelfId();
        return shadowOf(services.get(type).get()).isStoppedBySelf() && (id == 0 || id == startIds.get(type));
    }

    private void stopService(Class<?> type) {
        services.remove(type).destroy();
        out.println("service stopped: " + type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            if (intent.getComponent() != null) {
                return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            }
        } catch (ClassNotFoundException e) {
            out.println("no service " + intent.getComponent());
        }
        return null;
    }

    public boolean isRunning(Class<? extends Service> type) {
        return services.containsKey(type);
    }

    public <T extends Service> T service(Class<T> type) {
        return services.containsKey(type) ? type.cast(services.get(type).get()) : null;
    }

    private boolean fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean any = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation == null || alarm.triggerAtTime > now(alarm.type)) continue;
            any = true;
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
            deliver(alarm.operation, 0);
        }
        return any;
    }

    private long now(int alarmType) {
        return alarmType == AlarmManager.ELAPSED_REALTIME || alarmType == AlarmManager.ELAPSED_REALTIME_WAKEUP
                ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
    }

    /** Sends a PendingIntent as Android would, to a receiver of this app or a service. */
    private void deliver(PendingIntent operation, int resultCode) {
        Intent intent = new Intent(shadowOf(operation).getSavedIntent());
        if (shadowOf(operation).isServiceIntent()) {
            app.startService(intent);
        } else if (intent.getComponent() != null) {
            try {
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                        .getDeclaredConstructor().newInstance();
                receiver.onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                out.println("no receiver " + intent.getComponent());
            }
        } else {
            app.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
        }
    }

    /** The phone's radio: prints each SMS the app sends and reports it sent. */
    private boolean radio() {
        boolean any = false;
        for (HostSmsShadow.Sent sent; (sent = HostSmsShadow.SENT.poll()) != null; ) {
            any = true;
            out.println("sms to " + sent.destination + (sent.parts.size() > 1 ? " in " + sent.parts.size() + " parts" : "")
                    + ": " + String.join("", sent.parts));
            for (PendingIntent sentIntent : sent.sentIntents) {
                if (sentIntent == null) continue;
                deliver(sentIntent, radioResult);
                shadowOf(Looper.getMainLooper()).idle(); // one report at a time, as the radio sends them
            }
        }
        return any;
    }

    /**
     * Screens the app starts by class (the permission library's DexterActivity) show, and the user
     * answers their permission requests as the permissions stand (granted at start unless denied since).
     * Settings screens, started by action, stay queued for tests to see.
     */
    private boolean runScreens() {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).peekNextStartedActivity()) != null && intent.getComponent() != null; ) {
            shadowOf(app).getNextStartedActivity();
            any = true;
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                out.println("screen: " + type.getSimpleName());
                screens.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                out.println("no activity " + intent.getComponent());
            }
        }
        for (org.robolectric.android.controller.ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            Activity shown = screen.get();
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(shown).getLastRequestedPermission();
            if (request != null && answered.put(request, Boolean.TRUE) == null) {
                any = true;
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
                out.println("permissions asked: " + String.join(", ", request.requestedPermissions));
                shown.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            if (shown.isFinishing()) {
                any = true;
                screens.remove(screen);
                screen.pause().stop().destroy();
            }
        }
        return any;
    }

    /** Prints each dialog once it shows: the texts of its visible views. */
    private void printDialogs() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && seenDialogs.put(dialog, Boolean.TRUE) == null) {
                List<String> texts = new ArrayList<>();
                views(dialog.getWindow().getDecorView(), texts, null);
                out.println("dialog: " + String.join(" | ", texts));
            }
        }
    }

    /** The user taps the view showing text in the topmost dialog that shows it. */
    public void tap(String text) {
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && views(dialogs.get(i).getWindow().getDecorView(), new ArrayList<>(), text)) {
                pump();
                return;
            }
        }
        out.println("tap -> nothing shows " + text);
    }

    /** Gathers the texts of the visible views under view (list rows too) and taps the one showing tap. */
    private boolean views(android.view.View view, List<String> texts, String tap) {
        if (view.getVisibility() != android.view.View.VISIBLE) return false;
        if (view instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) view).getAdapter() != null) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                int before = texts.size();
                views(row, texts, null);
                if (tap != null && texts.subList(before, texts.size()).contains(tap)) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    return true;
                }
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (views(group.getChildAt(i), texts, tap)) return true;
            }
        } else if (view instanceof android.widget.TextView && ((android.widget.TextView) view).length() > 0) {
            texts.add(((android.widget.TextView) view).getText().toString());
            if (texts.get(texts.size() - 1).equals(tap)) {
                view.performClick();
                return true;
            }
        }
        return false;
    }

    private void printNotifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            if (seenNotifications.put(notification, Boolean.TRUE) == null) {
                out.println("notification: " + notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT));
            }
        }
    }

    /** An FCM data message, delivered to the app's messaging service as Firebase does. */
    public void push(String json) {
        Bundle data = new Bundle();
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            data.putString(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        out.println("push " + json);
        app.startService(new Intent(app, MyFirebaseMessagingService.class).putExtras(data));
        pump();
    }

    /** Accelerometer samples, COUNT of them EVERY_MS apart (of wall time too with realTime, as a device gives them). */
    public void sensor(String[] args) {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        float[] values = {Float.parseFloat(args[0]), Float.parseFloat(args[1]), Float.parseFloat(args[2])};
        int count = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        long every = args.length > 4 ? Long.parseLong(args[4]) : 20;
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < count; i++) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(values.clone()).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            passTime(every, realTime);
        }
    }

    /** A location fix from the GPS and the network. */
    public void location(String[] args) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(Double.parseDouble(args[0]));
            location.setLongitude(Double.parseDouble(args[1]));
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
        pump();
    }

    /** A Bluetooth LE advertisement, heard by every scan under way. */
    public void beacon(String[] args) throws ReflectiveOperationException {
        byte[] record = new byte[args[0].length() / 2];
        for (int i = 0; i < record.length; i++) {
            record[i] = (byte) Integer.parseInt(args[0].substring(2 * i, 2 * i + 2), 16);
        }
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!adapter.isEnabled()) return; // with Bluetooth off nothing is heard
        BluetoothDevice device = adapter.getRemoteDevice(args[1]);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, record);
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            ScanResult result = new ScanResult(device, (ScanRecord) parse.invoke(null, (Object) record), -50,
                    SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        pump();
    }

    /** Calls a public method of the app's classes, handing in the app, the activity and printing callbacks. */
    public void call(String rest) throws Exception {
        String[] head = rest.split("\\s+", 2);
        final String name = head[0];
        JsonArray args = head.length > 1 ? JsonParser.parseString(head[1]).getAsJsonArray() : new JsonArray();
        int dot = name.lastIndexOf('.');
        Class<?> type = appClass(name.substring(0, dot));
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name.substring(dot + 1))) continue;
            Object[] values = new Object[method.getParameterCount()];
            int next = 0;
            Class<?>[] params = method.getParameterTypes();
            for (int i = 0; i < params.length; i++) {
                if (params[i].isInstance(activity) && !params[i].isInstance(app)) values[i] = activity;
                else if (params[i].isInstance(app)) values[i] = app;
                else if (params[i].isInterface() && (params[i].getName().startsWith("com.melmelor")
                        || params[i].getName().startsWith("kotlin.jvm.functions."))) values[i] = printing(name, params[i]);
                else if (next < args.size()) values[i] = gson.fromJson(args.get(next++), method.getGenericParameterTypes()[i]);
                else { values = null; break; }
            }
            if (values == null || next != args.size()) continue;
            Object target = Modifier.isStatic(method.getModifiers()) ? null
                    : type.isInstance(activity) ? activity : type.isInstance(app) ? app : type.getDeclaredConstructor().newInstance();
            Object result = method.invoke(target, values);
            if (result instanceof Location) result = new java.util.TreeMap<>(Map.of("provider", ((Location) result).getProvider(),
                    "latitude", ((Location) result).getLatitude(), "longitude", ((Location) result).getLongitude()));
            if (method.getReturnType() != void.class) out.println(name + " -> " + gson.toJson(result));
            pump();
            return;
        }
        out.println(name + " -> no such method for " + args.size() + " arguments");
    }

    private Object printing(final String name, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            out.println(name + " -> " + method.getName() + gson.toJson(args == null ? new Object[0] : args));
            return null;
        });
    }

    private Class<?> appClass(String simpleName) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName("com.melmelor" + pkg + "." + simpleName);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(simpleName);
    }

    /** JSON as Flutter's standard codec hands Dart values to Java. */
    public static Object toDart(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                map.put(entry.getKey(), toDart(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) list.add(toDart(item));
            return list;
        }
        if (element.getAsJsonPrimitive().isBoolean()) return element.getAsBoolean();
        if (element.getAsJsonPrimitive().isString()) return element.getAsString();
        String number = element.getAsString();
        if (number.contains(".") || number.contains("e") || number.contains("E")) return Double.parseDouble(number);
        long value = Long.parseLong(number);
        return value == (int) value ? (Object) (int) value : (Object) value;
    }
}
