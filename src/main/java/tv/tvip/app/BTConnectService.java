/*
 * Finds, pairs and connects a Bluetooth input device whose name or address contains a target
 * string taken from the starting intent, and reports each step as a status broadcast.
 * onStartCommand turns commands into messages for a handler on a private HandlerThread. Each
 * handled message does one step and posts the next, so a flow runs in order on that one thread. A
 * broadcast receiver and an LE scan callback feed discovery, bonding and adapter-power events back
 * in as messages. They share mTarget, mFoundDevice and the flags below with the handler; INIT
 * should run first, since it obtains the adapter and the input profile proxy that connect needs.
 */
package tv.tvip.app;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class BTConnectService extends Service {
    private static final String TAG = "BTConnectService";

    /**
     * Commands accepted by onStartCommand. CONNECT sent before INIT finds no adapter, falls
     * through to scanning, and scanOn fails, so it ends with STATUS_ERROR.
     */
    public static final String ACTION_INIT = "tv.tvip.app.service.BT_INIT";
    public static final String ACTION_CONNECT = "tv.tvip.app.service.BT_CONNECT";
    public static final String ACTION_UPDATE = "tv.tvip.app.service.BT_UPDATE";
    public static final String ACTION_RESET = "tv.tvip.app.service.BT_RESET";

    /**
     * Every report is broadcast with this action. EXTRA_STATUS holds one of the STATUS_ values
     * below, and EXTRA_ADDRESS and EXTRA_NAME are added when a device is known.
     */
    public static final String ACTION_STATUS = "tv.tvip.app.service.BT_STATUS";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_STATUS = "status";

    public static final String STATUS_INIT = "init";
    public static final String STATUS_ERROR = "error";
    public static final String STATUS_CONNECTED = "connected";
    public static final String STATUS_CONNECTING = "connecting";
    public static final String STATUS_PAIRING = "pairing";
    public static final String STATUS_DISCONNECTED = "disconnected";
    public static final String STATUS_NOT_PAIRED = "not paired";
    public static final String STATUS_SCANNING = "scanning";
    public static final String STATUS_NO_DEVICE = "no device";

    /**
     * Extra carrying the target string, matched as a substring against a device's name, then its
     * address.
     */
    public static final String EXTRA_TARGET = "target";

    /**
     * Codes for the handler's switch. Codes with no case of their own are only logged.
     */
    private static final int MESSAGE_ERROR = -1;
    private static final int MESSAGE_INIT = 1;
    private static final int MESSAGE_PRESCAN = 2;
    private static final int MESSAGE_SCAN_ON = 3;
    private static final int MESSAGE_PAIR = 4;
    private static final int MESSAGE_SCAN_OFF = 5;
    private static final int MESSAGE_CHECK_POWER = 6;
    private static final int MESSAGE_BONDING_CHECK = 7;
    private static final int MESSAGE_BONDING_SUCCESS = 8;
    private static final int MESSAGE_CONNECT = 9;
    private static final int MESSAGE_CONNECT_SUCCESS = 10;

    private static final int MESSAGE_INIT_2 = 101;
    private static final int MESSAGE_CHECK_SCAN = 103;
    private static final int MESSAGE_UPDATE = 102;
    private static final int MESSAGE_UNPAIR = 104;

    /**
     * Milliseconds. DELAY_INIT holds back commands while the adapter is powering on or the service
     * is not online, and is also the power-on timeout.
     */
    private static final long DELAY_INIT = 5000;
    private static final long DELAY_RESET = 5000;

    /**
     * DELAY_BONDING bounds pairing; DELAY_REMOVE is the pause after unpairing before the search
     * starts again.
     */
    private static final long DELAY_BONDING = 5000;
    private static final long DELAY_REMOVE = 3000;


    /**
     * Scan timeout of 60 s, after which the flow ends with a plain status update.
     */
    private static final long DELAY_SCAN = 60000;

    // Hidden input-device (HID host) profile id
    private static final int HID = 4;
    // Hidden BluetoothProfile priority value for auto-connect
    private static final int PRIORITY_AUTO_CONNECT = 1000;

    /**
     * Set once the adapter is on and the profile proxy has been requested. onStartCommand reads it
     * to choose delays and to decide whether INIT runs again. It is cleared when the adapter goes
     * off and in onDestroy.
     */
    public static boolean sServiceOnline = false;

    /**
     * Replaced by EXTRA_TARGET on INIT, CONNECT and RESET; while null, no device matches.
     */
    private String mTarget;

    private BluetoothAdapter mAdapter;
    /**
     * Device the current flow works on, set by prescan, by scan results or by unpair, and used by
     * pair and connect.
     */
    private BluetoothDevice mFoundDevice;
    /**
     * Input-profile proxy delivered asynchronously to the service listener; connect returns false
     * while it is null.
     */
    private Object mProxy;

    private HandlerThread mThread;
    /**
     * Runs every step, one message at a time in queue order.
     */
    private Handler mServiceHandler;

    /**
     * True from a successful enable() request until the receiver sees STATE_ON.
     */
    private boolean mBtPoweringOn = false;
    private BroadcastReceiver mBroadcastReceiver;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothProfile.ServiceListener mServiceListener;
    /**
     * mScanning gates both scan callbacks. mBonding is true from pair() until the bond completes.
     * mInProgress is true from CONNECT or RESET until the flow ends, and onStartCommand ignores
     * every command meanwhile.
     */
    private boolean mScanning = false;
    private boolean mBonding = false;
    private boolean mInProgress = false;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        mThread = new HandlerThread("BTConnectServiceThread");
        mThread.start();

        mServiceHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Ends a flow after a failed scan or pair.
                    case MESSAGE_ERROR:
                        mInProgress = false;
                        break;
                    case MESSAGE_INIT:
                        Log.d(TAG, "handleMessage: init");
                        sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_INIT, null);
                        // enableBluetooth may only have requested power-on; INIT_2 still runs
                        // right away.
                        if (enableBluetooth()) mServiceHandler.sendEmptyMessage(MESSAGE_INIT_2);
                        else sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_ERROR, null);
                        break;
                    case MESSAGE_INIT_2:
                        Log.d(TAG, "handleMessage: init 2");
                        // Goes online here only if the adapter is already on; otherwise the
                        // receiver sets sServiceOnline when STATE_ON arrives.
                        if (setProfileProxy() && mAdapter != null && mAdapter.isEnabled()) {
                            sServiceOnline = true;
                        }
                        break;
                    case MESSAGE_PRESCAN:
                        Log.d(TAG, "handleMessage: prescan");
                        // Three outcomes: a bonded and connected target is reported and the flow
                        // ends, a bonded but unconnected target goes to connect, and no bonded
                        // target starts a scan.
                        mFoundDevice = null;
                        BluetoothDevice device = getTargetDevice();
                        if (isTargetConnected()) {
                            sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_CONNECTED, device);
                            mFoundDevice = device;
                            mInProgress = false;
                        }else if (device != null) {
                            mFoundDevice = device;
                            sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_DISCONNECTED, device);
                            mServiceHandler.sendEmptyMessage(MESSAGE_CONNECT);
                        }else sendEmptyMessage(MESSAGE_SCAN_ON);
                        break;
                    case MESSAGE_CHECK_POWER:
                        Log.d(TAG, "handleMessage: check power on");
                        // Fires DELAY_INIT after enable() was accepted; if STATE_ON has not
                        // arrived by then, an error is reported.
                        if (mBtPoweringOn) sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_ERROR, null);
                        break;
                    case MESSAGE_SCAN_ON:
                        Log.d(TAG, "handleMessage: scan on");
                        if (scanOn()) {
                            sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_SCANNING, null);
                            // Scan timeout. The receiver removes it when an unbonded target is
                            // found or the adapter goes off.
                            mServiceHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_SCAN, DELAY_SCAN);
                        }else{
                            sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_ERROR, null);
                            mServiceHandler.sendEmptyMessage(MESSAGE_ERROR);
                        }
                        break;
                    case MESSAGE_CHECK_SCAN:
                        Log.d(TAG, "handleMessage: check scan");
                        // The scan timed out without an unbonded target. Scanning stops, the flow
                        // ends and UPDATE reports whatever state exists now.
                        scanOff();
                        mInProgress = false;
                        mServiceHandler.sendEmptyMessage(MESSAGE_UPDATE);
                        break;
                    case MESSAGE_SCAN_OFF:
                        Log.d(TAG, "handleMessage: scan off");
                        scanOff();
                        break;
                    case MESSAGE_PAIR:
                        Log.d(TAG, "handleMessage: pairing");
                        // createBond only starts bonding; completion arrives as a bond-state
                        // broadcast.
                        if(pair()) {
                            sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_PAIRING, mFoundDevice);
                            // If bonding has not completed within 5 s, report not paired.
                            // MESSAGE_BONDING_SUCCESS, or the adapter going off, cancels this check.
                            mServiceHandler.sendEmptyMessageDelayed(MESSAGE_BONDING_CHECK, DELAY_BONDING);
                        }else {
                            sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_ERROR, null);
                            mServiceHandler.sendEmptyMessage(MESSAGE_ERROR);
                        }
                        break;
                    case MESSAGE_UNPAIR:
                        Log.d(TAG, "handleMessage: unpair");
                        // The result of unpair is not checked. "no device" is reported, then after
                        // 3 s prescan searches again for the same mTarget.
                        unpair();
                        sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_NO_DEVICE, null);
                        mServiceHandler.sendEmptyMessageDelayed(MESSAGE_PRESCAN, DELAY_REMOVE);
                        break;
                    case MESSAGE_BONDING_CHECK:
                        Log.d(TAG, "handleMessage: check bonding");
                        // mBonding is still set only if no BOND_BONDED broadcast arrived for
                        // mFoundDevice in the 5 s.
                        if (mBonding) {
                            sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_NOT_PAIRED, null);
                            // Ends the flow, as every exit path must.
                            mInProgress = false;
                        }
                        break;
                    case MESSAGE_BONDING_SUCCESS:
                        Log.d(TAG, "handleMessage: bonding success");
                        // The bond completed, so the pending timeout is dropped before connecting.
                        mServiceHandler.removeMessages(MESSAGE_BONDING_CHECK);
                        mServiceHandler.sendEmptyMessage(MESSAGE_CONNECT);
                        break;
                    case MESSAGE_CONNECT:
                        Log.d(TAG, "handleMessage: connect");
                        sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_CONNECTING, mFoundDevice);
                        if(connect()) {
                            Log.d(TAG, "handleMessage: connected");
                            sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_CONNECTED, mFoundDevice);
                        }else {
                            Log.e(TAG, "handleMessage: failed to connect");
                            sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_DISCONNECTED, mFoundDevice);
                        }
                        // The flow ends whether or not the connection was made.
                        mInProgress = false;
                        break;
                    case MESSAGE_UPDATE:
                        // Reports the current state without touching mInProgress or mFoundDevice:
                        // connected, bonded but disconnected, or no bonded target.
                        BluetoothDevice target = getTargetDevice();
                        if(isTargetConnected()) sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_CONNECTED, target);
                        else if (target != null) sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_DISCONNECTED, target);
                        else sendStatus(ACTION_STATUS, EXTRA_STATUS, STATUS_NO_DEVICE, null);
                        break;
                    default:
                        Log.d(TAG, "handleMessage: unhandled msg " + msg.what);
                        break;
                }
            }
        };

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main thread and only posts work or flips flags for the handler
                // thread.
                if(intent != null) {
                    if (intent.getAction() == null) return;
                    if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        Log.d(TAG, "onReceive: adapter state changed");
                        // Reads the adapter's current state rather than the broadcast extra. Before
                        // INIT there is no adapter and nothing to update.
                        if (mAdapter == null) return;
                        if (mAdapter.getState() == BluetoothAdapter.STATE_ON) {
                            Log.d(TAG, "onReceive: adapter ready");
                            mBtPoweringOn = false;
                            sServiceOnline = true;
                            mServiceHandler.removeMessages(MESSAGE_CHECK_POWER);
                        }else if(mAdapter.getState() == BluetoothAdapter.STATE_OFF || mAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF){
                            // Adapter off wipes all flow state, so the next command starts from
                            // scratch. Being offline also makes later commands wait DELAY_INIT and
                            // lets INIT run again.
                            sServiceOnline = mBonding = mBtPoweringOn = mScanning = mInProgress = false;
                            mFoundDevice = null;
                            mTarget = null;
                            // The ended flow's timeouts must not fire in a later flow.
                            mServiceHandler.removeMessages(MESSAGE_CHECK_SCAN);
                            mServiceHandler.removeMessages(MESSAGE_BONDING_CHECK);
                        }
                    } else if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                        Log.d(TAG, "onReceive: new bt device found");
                        // Discovery results outside a scan are ignored.
                        if(!mScanning) return;
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device == null) return;
                        Log.d(TAG, String.format("found device: %s : %s : target: %s", device.getAddress(), device.getName(), mTarget));
                        if (isTargetDevice(device)) {
                            Log.d(TAG, "onReceive: found target device");
                            mFoundDevice = device;
                            // Only an unbonded target starts pairing. A bonded match is recorded,
                            // and the scan runs on until its timeout.
                            if(device.getBondState() == BluetoothDevice.BOND_NONE) {
                                // SCAN_OFF is queued before PAIR, so scanning has stopped when
                                // pairing begins.
                                mServiceHandler.removeMessages(MESSAGE_CHECK_SCAN);
                                mServiceHandler.sendEmptyMessage(MESSAGE_SCAN_OFF);
                                mServiceHandler.sendEmptyMessage(MESSAGE_PAIR);
                            }
                        }
                    }else if(intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                        Log.d(TAG, "onReceive: device bonding state changed");
                        // Reads the bond state of mFoundDevice rather than the device in the
                        // intent, so a broadcast about another device only re-checks the target.
                        if (mFoundDevice == null) return;
                        if (mFoundDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                            Log.d(TAG, "onReceive: device bonding in progress");
                        }else if(mFoundDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            // Clearing mBonding also makes a BONDING_CHECK that is already firing
                            // do nothing.
                            mBonding = false;
                            mServiceHandler.sendEmptyMessage(MESSAGE_BONDING_SUCCESS);
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Stays registered for the service's lifetime and is unregistered in onDestroy.
        registerReceiver(mBroadcastReceiver, filter);

        // LE counterpart of the ACTION_FOUND branch: it records a matching device and pairs only
        // an unbonded one.
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (device == null) return;
                if(!mScanning) return;
                if (isTargetDevice(device)) {
                    mFoundDevice = device;
                    Log.d(TAG, "onLeScan: " + String.format("found device: %s : %s", mFoundDevice.getAddress(), mFoundDevice.getName()));
                    if(device.getBondState() == BluetoothDevice.BOND_NONE) {
                        mServiceHandler.sendEmptyMessage(MESSAGE_SCAN_OFF);
                        mServiceHandler.sendEmptyMessage(MESSAGE_PAIR);
                    }
                }
            }
        };

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        sServiceOnline = false;
        if(mThread.isAlive()) {
            // Pending steps are dropped, then SCAN_OFF is queued so scanning stops before
            // quitSafely lets the thread finish its queue and exit.
            mServiceHandler.removeCallbacksAndMessages(null);
            mServiceHandler.sendEmptyMessage(MESSAGE_SCAN_OFF);
            mThread.quitSafely();
        }
        if(mBroadcastReceiver != null) unregisterReceiver(mBroadcastReceiver);
        // Releases the profile proxy obtained by setProfileProxy.
        if(mProxy != null) mAdapter.closeProfileProxy(HID, (BluetoothProfile) mProxy);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long delay;
        if (intent != null) {
            String action = intent.getAction();
            if(action == null) return super.onStartCommand(intent, flags, startId);
            // While a flow runs, every command, including INIT and UPDATE, is dropped.
            if(mInProgress) return super.onStartCommand(intent, flags, startId);
            if (action.equals(ACTION_INIT)) {
                if(!sServiceOnline) {
                    mServiceHandler.sendEmptyMessage(MESSAGE_INIT);
                    mTarget = intent.getStringExtra(EXTRA_TARGET);
                }
            }else if (action.equals(ACTION_CONNECT)) {
                // Example: just after INIT starts powering the adapter on, mBtPoweringOn is true,
                // so prescan waits 5000 ms; once online, it runs at once. CONNECT does not itself
                // start INIT.
                delay = mBtPoweringOn || !sServiceOnline ? DELAY_INIT : 0;
                mTarget = intent.getStringExtra(EXTRA_TARGET);
                Log.d(TAG, "onStartCommand: " + String.format("%s: powering status: %b delay %d", ACTION_CONNECT, mBtPoweringOn, mBtPoweringOn ? DELAY_INIT : 0));
                mServiceHandler.sendEmptyMessageDelayed(MESSAGE_PRESCAN, delay);
                mInProgress = true;
            }else if (action.equals(ACTION_RESET)) {
                delay = mBtPoweringOn || !sServiceOnline ? DELAY_INIT : 0;
                Log.d(TAG, "onStartCommand: " + String.format("%s: powering status: %b delay %d", ACTION_RESET, mBtPoweringOn, mBtPoweringOn ? DELAY_RESET : 0));
                mTarget = intent.getStringExtra(EXTRA_TARGET);
                mServiceHandler.sendEmptyMessageDelayed(MESSAGE_UNPAIR, delay);
                mInProgress = true;
            }else if(action.equals(ACTION_UPDATE)) {
                // Dropping a queued UPDATE first collapses repeated requests into one.
                mServiceHandler.removeMessages(MESSAGE_UPDATE);
                mServiceHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE, mBtPoweringOn || !sServiceOnline ? DELAY_INIT : 0);
            }
        }
        // Returns the default start mode of Service for every intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts an implicit intent. Device extras are present only when a device is passed, so
     * INIT, ERROR and SCANNING reports carry none.
     */
    private void sendStatus(String action, String statusExtra, String status, BluetoothDevice device) {
        Intent intent = new Intent();
        intent.setAction(action);
        if(device != null) {
            intent.putExtra(EXTRA_ADDRESS, device.getAddress());
            intent.putExtra(EXTRA_NAME, device.getName());
        }
        intent.putExtra(statusExtra, status);
        sendBroadcast(intent);
    }

    /**
     * Returns true when the adapter is already on or power-on was accepted. Returns false with no
     * adapter or when enable() is refused. In the power-on case it arms MESSAGE_CHECK_POWER.
     */
    private boolean enableBluetooth() {
        Log.d(TAG, "enableBluetooth: ");
        if(mAdapter == null) mAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mAdapter == null) return false;
        if (!mAdapter.isEnabled()) {
            if(!mAdapter.enable()) {
                Log.e(TAG, "initBt: failed to enable bt adapter");
                return false;
            }else {
                mBtPoweringOn = true;
                mServiceHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_POWER, DELAY_INIT);
            }
        }
        return true;
    }

    /**
     * Returns whether the proxy request was accepted. The proxy itself arrives later in
     * onServiceConnected, so mProxy can still be null when this returns true.
     */
    private boolean setProfileProxy() {
        Log.d(TAG, "setProfileProxy: ");
        if(mAdapter != null) {
            mServiceListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                    Log.d(TAG, "onServiceConnected: input profile proxy connected");
                    mProxy = bluetoothProfile;
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    Log.d(TAG, "onServiceDisconnected: input profile proxy disconnected");
                    mProxy = null;
                }
            };
            return mAdapter.getProfileProxy(getApplicationContext(), mServiceListener, HID);
        }
        return false;
    }

    /**
     * True only when the bonded target is currently connected, read through isConnected by
     * reflection. Any reflection failure counts as not connected.
     */
    private boolean isTargetConnected() {
        BluetoothDevice device = getTargetDevice();
        if (device == null) return false;
        else {
            try {
                return (boolean) device.getClass().getMethod("isConnected").invoke(device);
            }catch(Exception ignored){}
            return false;
        }
    }

    private boolean isTargetDevicePaired() {
        Log.d(TAG, "isTargetDevicePaired: ");
        for (BluetoothDevice device : mAdapter.getBondedDevices()) {
            if(isTargetDevice(device)) return true;
        }
        return false;
    }

    /**
     * Returns the first bonded device that matches; with several matches, the order of the bonded
     * set decides. Returns null without an adapter or a target.
     */
    private BluetoothDevice getTargetDevice() {
        if(mAdapter == null) return null;
        for (BluetoothDevice device : mAdapter.getBondedDevices()) {
            if(isTargetDevice(device)) return device;
        }
        return null;
    }

    /**
     * Substring match on the name first, then on the address. For example, target "Remote" matches
     * a device named "BT Remote 01", and "AA:BB" matches address "00:11:AA:BB:22:33". With no
     * target, as after the adapter went off, nothing matches.
     */
    private boolean isTargetDevice(BluetoothDevice device) {
        if (mTarget == null) return false;
        String name = device.getName();
        String address = device.getAddress();
        if (name != null) if(name.contains(mTarget)) return true;
        if (address != null) return address.contains(mTarget);
        return false;
    }

    /**
     * Runs an LE scan and classic discovery together. mScanning is set first so early results are
     * accepted. The result reflects discovery only, and is true if discovery was already running.
     */
    private boolean scanOn() {
        Log.d(TAG, "scanOn: ");
        if(mAdapter == null) return false;
        mScanning = true;
        mAdapter.startLeScan(mLeScanCallback);
        if(mAdapter.isDiscovering()) return true;
        return mAdapter.startDiscovery();
    }

    /**
     * Clears mScanning before stopping, so late callbacks are dropped. Returns true when discovery
     * had already stopped.
     */
    private boolean scanOff() {
        Log.d(TAG, "scanOff: ");
        if(mAdapter == null) return false;
        mScanning = false;
        mAdapter.stopLeScan(mLeScanCallback);
        if(!mAdapter.isDiscovering()) return true;
        return mAdapter.cancelDiscovery();
    }

    /**
     * mBonding is set before createBond, so the bond-state broadcast can clear it.
     */
    private boolean pair() {
        Log.d(TAG, "pair: ");
        if(mFoundDevice == null) return false;
        mBonding = true;
        return mFoundDevice.createBond();
    }

    /**
     * Looks up the bonded target afresh and calls removeBond by reflection. Returns false when no
     * target is bonded or the call fails.
     */
    private boolean unpair() {
        Log.d(TAG, "unpair: ");
        mFoundDevice = getTargetDevice();
        if(mFoundDevice == null || mFoundDevice.getBondState() != BluetoothDevice.BOND_BONDED) return false;
        else {
            try {
                return (boolean) mFoundDevice.getClass().getMethod("removeBond").invoke(mFoundDevice);
            }catch(Exception ignored){}
            return false;
        }
    }

    /**
     * Calls connect on the proxy by reflection. On success it sets the device's priority to
     * PRIORITY_AUTO_CONNECT. Any reflection failure yields false.
     */
    private boolean connect() {
        Log.d(TAG, "connect: ");
        if(mFoundDevice == null) return false;
        if(mProxy == null) return false;
        try {
            boolean connected = (boolean) mProxy.getClass().getMethod("connect", BluetoothDevice.class).invoke(mProxy, mFoundDevice);
            if(connected) mProxy.getClass().getMethod("setPriority", BluetoothDevice.class, int.class).invoke(mProxy, mFoundDevice, PRIORITY_AUTO_CONNECT);
            return connected;
        }catch(Exception ignored){}
        return false;
    }

}
