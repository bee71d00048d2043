/*
 * Manages a screen section where beacons are detected over Bluetooth LE, saved to the local
 * database and deleted from a list. init wires the views, fills the list from the database and
 * registers click handlers. The detect button starts a 30-second countdown together with the inner
 * scanner, and a matching advertisement reaches beaconFound, which offers to save it. The outer
 * stopScan is the common reset: it stops the scanner, cancels the countdown and restores the
 * detect button, and the scanner calls it when its own timer expires or its Bluetooth check fails.
 * Saving a beacon stops the Bluetooth service and restarts it a minute later, and deleting the
 * last stored beacon stops it.
 */
package com.melmelor.beacon;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelor.bridge.ClientFunctions;
import com.melmelor.database.DatabaseHelper;
import com.melmelor.database.model.User;
import com.melmelor.database.model.UserBeacons;
import com.melmelor.managers.PermissionManager;
import com.melmelor.models.ModelDevice;
import com.melmelor.module.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class HelpMeBeacon {

    private Context context;
    private Activity activity;
    private Button buttonDetect;
    private Button buttonActivate;
    private EditText editTextPin;

    private ListView listView;

    /**
     * Anchored at both ends, so it matches only strings made entirely of ASCII letters and digits,
     * including the empty string.
     */
    private Pattern pattern = Pattern.compile("^[a-zA-Z0-9]*$");

    private Scanner_BTLEHelpMe bluetoothScanner;
    /**
     * mListItems2 is rebuilt from the database on each loadbeaconlist, while mListItems is the
     * separate list the adapter and item clicks read, so list positions index mListItems.
     */
    private ArrayList<ModelDevice> mListItems2 = new ArrayList<>();
    private ArrayList<UserBeacons> bluetoothList = new ArrayList<>();
    private ArrayList<ModelDevice> mListItems;
    private SmartControlDeviceAdapter adapter;
    private ProgressBar spinner;
    /**
     * Static, so one helper is shared by every instance; each use site creates it lazily from this
     * instance's context if it is still null.
     */
    private static DatabaseHelper databaseHelper;
    private User user;
    private UserBeacons beacons = new UserBeacons();

    protected DialogCustom dialogBase;
    /**
     * Stays null until detect is first pressed, which is why stopScan checks it before cancelling.
     */
    private CountDownTimer countDownTimer = null;

    /**
     * Order matters: context must be set before getViews reads string resources, and views must
     * exist before loadbeaconlist shows the list and initListeners attaches handlers. The
     * scanner's 30000 ms period matches the countdown the detect button starts.
     */
    public void init(View view, Context context, Activity activity, BluetoothManager bluetoothManager){
        bluetoothScanner = new Scanner_BTLEHelpMe(30000, bluetoothManager);
        this.context = context;
        this.activity = activity;
        getViews(view);
        loadbeaconlist();
        initListeners();
    }

    private void getViews(View view){
        buttonActivate = view.findViewById(R.id.timer_button_activate);
        buttonActivate.setText(context.getResources().getString(R.string.timer_activar));

        buttonDetect = view.findViewById(R.id.timer_button_detect);
        editTextPin = view.findViewById(R.id.timer_edittext_pin2);

        listView = view.findViewById(R.id.smart_control_list_devices_listview2);

        spinner = view.findViewById(R.id.progressBar);
    }
    private void loadbeaconlist() {
        // mListItems2 has entries only after an earlier load, which also set mListItems through
        // setbeaconlist, so mListItems is non-null whenever it is cleared here.
        if(mListItems2.size() > 0){
            mListItems2.clear();
            mListItems.clear();
        }
        if (databaseHelper == null)
            databaseHelper = new DatabaseHelper(context);
        bluetoothList = databaseHelper.getAllUserBeacons();
        for(UserBeacons item : bluetoothList) {
        // Each stored beacon becomes a row with its name and ID, an empty OS and state 1; an empty
        // table leaves the list hidden by showList.
        ModelDevice modelDevice = new ModelDevice();
        modelDevice.setDeviceName(item.getBeaconName());
        modelDevice.setDeviceId(item.getBeaconID());
        modelDevice.setOs("");
        modelDevice.setState(1);
        mListItems2.add(modelDevice);
        }
        setbeaconlist(mListItems2);
    }

    private void initListeners(){
        buttonDetect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The countdown runs 30 s with 1 s ticks. Each tick reapplies the scanning look,
                // with the spinner shown and the button hidden, and onFinish resets the UI and
                // stops the scan if nothing ended it earlier.
                countDownTimer = new CountDownTimer(30000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        spinner.setVisibility(View.VISIBLE);
                        buttonDetect.setVisibility(View.INVISIBLE);
                        buttonDetect.setText(context.getResources().getString(R.string.send_alarm_scanning));
                    }

                    public void onFinish() {
                        spinner.setVisibility(View.INVISIBLE);
                        buttonDetect.setVisibility(View.VISIBLE);
                        stopScan();
                        buttonDetect.setText(context.getResources().getString(R.string.beacon_detect));
                    }

                };
                countDownTimer.start();
                // Started after the countdown, so a reset for Bluetooth being off cancels it.
                bluetoothScanner.start();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is later used to look up the beacon to delete, so the beacon is
                // identified by its display name rather than its ID.
                String bname = mListItems.get(position).getDeviceName();
                DialogCustom dialogCustom = new DialogCustom(activity,false,bname);
                dialogCustom.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.groups_group_admin_actions_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (databaseHelper == null)
                            databaseHelper = new DatabaseHelper(context);
                        beacons = databaseHelper.getBeacon(bname);
                        databaseHelper.deleteBeacon(beacons);
                        // When the last beacon is removed the Bluetooth service is stopped; the
                        // list is then reloaded so the deleted row disappears.
                        if(databaseHelper.getAllUserBeacons().size() == 0){
                            ClientFunctions.stopBluetoothService(context);
                        }
                        dialog.dismiss();
                        loadbeaconlist();
                    }
                });
                dialogCustom.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.groups_group_admin_actions_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogCustom.setCancelable(true);
                dialogCustom.show();
            }
        });
    }

    public void setbeaconlist(ArrayList<ModelDevice> items) {
        // Builds a new list instead of aliasing mListItems2, which loadbeaconlist clears and
        // refills.
        mListItems = new ArrayList<>();
        mListItems.addAll(items);
        showList();
    }
    public void showList() {
        try {
            // A null or empty list hides the view and leaves any previous adapter attached;
            // otherwise a new adapter is built on every call. Any exception is shown as a toast
            // with its message.
            if (mListItems == null || (mListItems != null && mListItems.size() == 0)) {
                listView.setVisibility(View.GONE);
                return;
            }
            adapter = new SmartControlDeviceAdapter(context, this.mListItems);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
        }catch(Exception e){
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * beaconId comes from the scanner callback. A positive count from findBeaconByUID means the
     * beacon is already stored and the duplicate message is shown; otherwise a confirm dialog
     * appends the ID to its text. In both cases the scan is stopped before the user answers.
     */
    public void beaconFound(String beaconId){
        try {
            if (databaseHelper == null)
                databaseHelper = new DatabaseHelper(context);
            long exist = databaseHelper.findBeaconByUID(beaconId);
            spinner.setVisibility(View.INVISIBLE);
            buttonDetect.setVisibility(View.VISIBLE);
            stopScan();
            if (exist > 0) {
                showDialogBasic(context.getResources().getString(R.string.Duperr));
            } else {
                DialogCustom dialogCustom = new DialogCustom(activity, false, context.getResources().getString(R.string.beacon_detect_msg2) + beaconId);
                dialogCustom.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.groups_group_admin_actions_accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (databaseHelper == null)
                            databaseHelper = new DatabaseHelper(context);
                        // A null user stops the save: nothing is inserted, a logged-out toast
                        // appears and the scan UI is reset.
                        user = databaseHelper.getUser();
                        if(user != null) {
                            UserBeacons newBeacon = new UserBeacons();
                            newBeacon.setBeaconID(beaconId);
                            // The stored name is the ID with a fixed prefix, so an ID X is saved
                            // and listed as IBEACON_X.
                            newBeacon.setBeaconName("IBEACON_" + newBeacon.getBeaconID());
                            newBeacon.setUserID(user.getId());
                            databaseHelper.insertBeacon(newBeacon);
                            stopScan();
                            loadbeaconlist();
                            // Calling initListeners again replaces the click listeners on both
                            // views, since each setter keeps only one listener.
                            initListeners();
                            buttonDetect.setText(context.getResources().getString(R.string.beacon_detect));
                            ClientFunctions.stopBluetoothService(context);
                            // The service stopped just above is started again by timeoutTask 60000
                            // ms later, posted on a handler for the thread running this click.
                            Handler handler = new Handler();
                            handler.postDelayed(timeoutTask , 60000);
                        } else {
                            Toast.makeText(context,context.getString(R.string.user_logedout), Toast.LENGTH_LONG).show();
                            spinner.setVisibility(View.INVISIBLE);
                            buttonDetect.setVisibility(View.VISIBLE);
                            stopScan();
                            buttonDetect.setText(context.getResources().getString(R.string.beacon_detect));
                        }
                        dialog.dismiss();
                    }
                });
                dialogCustom.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.groups_group_admin_actions_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogCustom.setCancelable(true);
                dialogCustom.show();
            }
            stopScan();
        }catch(Exception e){
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Can run several times for one scan: beaconFound, the scanner's timeout and the countdown's
     * onFinish all reach it, and each call stops the scanner again.
     */
    public void stopScan(){
        bluetoothScanner.stop();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        spinner.setVisibility(View.INVISIBLE);
        buttonDetect.setVisibility(View.VISIBLE);
        buttonDetect.setText(context.getResources().getString(R.string.beacon_detect));
    }

    /**
     * Clears the reference even when the dialog was already dismissed, so showDialogBasic always
     * starts from null.
     */
    public void hideDialogBasic() {
        if (dialogBase != null) {
            if (dialogBase.isShowing()) {
                dialogBase.dismiss();
            }
            dialogBase = null;
        }
    }

    /**
     * Only one basic dialog exists at a time. It cannot be cancelled, so the OK button is the only
     * way to close it.
     */
    public void showDialogBasic(String message) {
        hideDialogBasic();
        try {
            dialogBase = new DialogCustom(activity, true, message);
            dialogBase.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            hideDialogBasic();
                        }
                    });
            dialogBase.setCancelable(false);
            dialogBase.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when the whole string is letters and digits; empty input also returns true.
     */
    private boolean isValidHex(String current) {
        boolean ismatch = false;
        try {
            ismatch = pattern.matcher(current).find();
        } catch (NumberFormatException ex) {
        }
        return ismatch;
    }

    /**
     * Binds ModelDevice names to rows of item_smart_control_device; getItemId returns the row
     * position.
     */
    class SmartControlDeviceAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<ModelDevice> itemList;

        public SmartControlDeviceAdapter(Context context, ArrayList<ModelDevice> itemList) {
            this.context = context;
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            int size = 0;
            if (itemList != null) {
                size = itemList.size();
            }
            return size;
        }

        @Override
        public ModelDevice getItem(int i) {
            if (itemList != null) {
                return itemList.get(i);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ModelDevice device = itemList.get(position);
            ViewHolder viewHolder = null;
            // A recycled view is reused only if its tag is a ViewHolder; otherwise a new row is
            // inflated and its child views are cached in the tag.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                LayoutInflater inflater = LayoutInflater.from(context);
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_smart_control_device, null);
                viewHolder.text = convertView.findViewById(R.id.item_smart_control_device_text);
                viewHolder.line = convertView.findViewById(R.id.item_smart_control_device_line);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (device.getDeviceName() != null) {
                viewHolder.text.setText(device.getDeviceName());
            } else {
                viewHolder.text.setText("");
            }
            // The divider line is hidden only on the last row: with three items, position 2 hides
            // it and positions 0 and 1 show it.
            if (position == itemList.size() - 1) {
                viewHolder.line.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.line.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        public class ViewHolder {
            TextView text;
            View line;
        }
    }

    /**
     * Scans for BLE advertisements, reports matching ones to the outer beaconFound at most once
     * per 15 s, and stops itself after scanPeriod.
     */
    class Scanner_BTLEHelpMe {

        public static final String EASIBEACON_UUID10 = "E2C56DB5DF";
        public static final int ADV_PREFIX_LENGTH = 9;        // preambulo del advertising que indica que es un easiBeacon
        public static final int ADV_UUID_LENGTH = 16;

        private BluetoothAdapter bluetoothAdapter;
        private Handler handler;
        private long timeLastFound;
        private boolean forceStop;
        private long scanPeriod;
        private byte[] uuidBytes;

        /**
         * Runs for each advertisement seen during a scan. It first copies the 16 bytes at
         * scanRecord offsets 9 through 24 into uuidBytes.
         */
        private BluetoothAdapter.LeScanCallback scanDeviceCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                // obtener prefijo uuid
                uuidBytes = Arrays.copyOfRange(scanRecord, ADV_PREFIX_LENGTH, ADV_PREFIX_LENGTH + ADV_UUID_LENGTH);

                // comprobar si hay un iBeacon
                String uuidHex = getUuidHexString();
                // A match requires the hex string to begin with the ten-character prefix, which
                // covers the first five copied bytes, scanRecord[9] to [13]. It also requires
                // fixed values at scanRecord offsets 0, 1, 4 and 7.
                if (uuidHex.startsWith(EASIBEACON_UUID10) &&
                        scanRecord[0] == 0x02 &&
                        scanRecord[1] == 0x01 &&
                        scanRecord[4] == (byte) 0xFF &&
                        scanRecord[7] == 0x02) {

                    // timeLastFound starts at -1, so the first match always passes. Later matches
                    // need more than 15000 ms since the last report: a report at 100000 ms blocks
                    // matches until after 115000 ms. Once stop() sets forceStop, matches are
                    // ignored.
                    if (!forceStop && (System.currentTimeMillis() - timeLastFound) > TIME_IBEACON_VISIBLE) {
                        timeLastFound = System.currentTimeMillis();
                        // The argument is "uuidHex,address", so the beaconId that beaconFound
                        // stores and shows holds both parts.
                        beaconFound(uuidHex + ',' +device.getAddress());
                    }
                }
            }
        };

        /**
         * The handler is bound to the looper of the constructing thread, which is where the
         * auto-stop runs.
         */
        public Scanner_BTLEHelpMe(long scanPeriod, BluetoothManager bluetoothManager) {
            this.handler = new Handler();
            this.timeLastFound = -1;
            this.forceStop = false;
            this.scanPeriod = scanPeriod;
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        public void start() {
            // When the check fails, the user is asked to enable Bluetooth and the outer stopScan
            // resets the screen, with no scan and no timer started.
            if (!Utils2.checkBluetooth(bluetoothAdapter)) {
                Utils2.requestUserBluetooth(activity);
                stopScan();
            } else {
                // Cleared here so a scan can start again after an earlier stop().
                forceStop = false;
                scanLeDevice(true);
            }
        }

        public void stop() {
            forceStop = true;
            // Drops the pending auto-stop so it cannot fire after this stop.
            handler.removeCallbacksAndMessages(null);
            // From Android 12, without BLUETOOTH_SCAN permission, this returns before the adapter
            // scan is stopped.
            if (PermissionManager.lacksBluetoothPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
                return ;
            }
            bluetoothAdapter.stopLeScan(scanDeviceCallback);
            scanLeDevice(false);
        }

        /**
         * Scan de dispositivos BTLE.
         */
        private void scanLeDevice(final boolean enable) {
            // The auto-stop is posted before the permission check, so it still fires after
            // scanPeriod even when scanning never starts. When it fires, it stops the adapter scan
            // and calls the outer stopScan.
            if (enable && !forceStop) {
                // parar scan despues de cierto tiempo
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PermissionManager.lacksBluetoothPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
                            return ;
                        }
                        bluetoothAdapter.stopLeScan(scanDeviceCallback);
                        stopScan();
                    }
                }, scanPeriod);
                if (PermissionManager.lacksBluetoothPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
                    return ;
                }
                // comenzar scan
                bluetoothAdapter.startLeScan(scanDeviceCallback);
            }
        }
        private static final int TIME_IBEACON_VISIBLE = 15000;
        /**
         * Writes two uppercase hex digits per byte, so the 16 copied bytes give 32 characters; a
         * byte of -1 becomes "FF". uuidBytes is set only by the scan callback, so this must run
         * after that callback has filled it.
         */
        public String getUuidHexString() {
            String uuidStr = "";
            for (int i=0 ; i < uuidBytes.length ; i++) {
                uuidStr = uuidStr + String.format("%02X", uuidBytes[i]);
            }
            return uuidStr;
        }
    }
    /**
     * Posted by the save flow to restart the Bluetooth service 60000 ms after stopping it.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            ClientFunctions.startBluetoothService(context);
        }
    };
}
