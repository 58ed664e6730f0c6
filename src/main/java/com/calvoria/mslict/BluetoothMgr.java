/*
 * Wraps the platform's Bluetooth LE API: scan results, connection changes and notified values go
 * out to every registered BluetoothMgrAware, while outgoing bytes go through a MessageQueue keyed
 * by device address. A device's Gatt is recorded in mGatts at connect time and dropped on the
 * disconnected callback. Its writable characteristic appears in mWritables only after service
 * discovery, and sendNextMessage writes only when both are present and no write is pending. A
 * confirmed write, an expired write timeout (checked on the main looper) and a finished discovery
 * each call sendNextMessage again, so each device's queue drains one message at a time. Public
 * calls and the Gatt maps share the manager's monitor.
 */
package com.calvoria.mslict;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth LE devices (API 18): scanning, connections, notified values and messages sent through
 * a MessageQueue, one write in flight per device. It also runs shake sensing and music colours,
 * reported as status changes of the manager's own identifiers. Results are 0, or -1 on an error.
 */
public class BluetoothMgr {

    /**
     * Implementations get the device address as deviceIdentifier, except for shake and music
     * reports, which use SHAKE_IDENTIFIER or MUSIC_IDENTIFIER; status is a BluetoothProfile state
     * such as 2 for connected or 0 for disconnected.
     */
    public interface BluetoothMgrAware {
        void deviceDiscovered(String deviceIdentifier, int deviceType, String deviceName, float rssi);
        void deviceStatusChanged(String deviceIdentifier, int status, String latestVale);
        void deviceMessageReceived(String deviceIdentifier, String uuid, byte[] data);
    }

    private final static String TAG = "BluetoothMgr";
    public final static String SHAKE_IDENTIFIER = "ShakeManagement";
    public final static String MUSIC_IDENTIFIER = "MusicManagement";
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it asks the device to send notifications.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context mContext;
    private BluetoothAdapter mAdapter;
    /**
     * Per-device FIFO of outgoing messages; a device has a queue only between its connected and
     * disconnected callbacks, so sendMessage fails outside that window.
     */
    private MessageQueue mMessageQueue = new MessageQueue();
    /**
     * Main-looper handler: the timeout check runs here, as does the follow-up after each confirmed
     * write.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private List<BluetoothMgrAware> mAwares = new ArrayList<BluetoothMgrAware>();
    /**
     * Gatt per device address, added when connectGatt succeeds and removed on the disconnected
     * callback or in destroy; an entry here makes connectDevice refuse a second connection to that
     * address.
     */
    private HashMap<String, BluetoothGatt> mGatts = new HashMap<String, BluetoothGatt>();
    /**
     * Characteristic that messages are written to, per address; filled by service discovery, where
     * the last writable one found wins.
     */
    private HashMap<String, BluetoothGattCharacteristic> mWritables = new HashMap<String, BluetoothGattCharacteristic>();
    private ShakeManagement mShakeManagement;
    private MusicManagement mMusicManagement;
    /**
     * Lets stopScan tell whether there is a scan to stop.
     */
    private boolean mScanning = false;

    public BluetoothMgr(Context context) {
        mContext = context;
    }

    /**
     * Must run before scanning or connecting, since startScan, stopScan and connectDevice return
     * -1 while mAdapter is null; this also returns -1 when there is no Bluetooth service or
     * adapter.
     */
    public int initialize() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
        return mAdapter == null ? -1 : 0;
    }

    /**
     * Closes each Gatt directly rather than through disconnectDevice and drops its queue with it;
     * removing mTimeoutCheck keeps a pending check from running after teardown.
     */
    public synchronized void destroy() {
        stopScan();
        // Iterates over a copy of the keys because the map is changed inside the loop.
        for (String identifier : mGatts.keySet().toArray(new String[0])) {
            mGatts.remove(identifier).close();
            mMessageQueue.removeQueue(identifier);
        }
        mHandler.removeCallbacks(mTimeoutCheck);
        if (mShakeManagement != null) {
            mShakeManagement.destroy();
        }
        if (mMusicManagement != null) {
            mMusicManagement.destroy();
        }
    }

    public void addMgrAware(BluetoothMgrAware aware) {
        synchronized (mAwares) {
            if (aware != null && !mAwares.contains(aware)) {
                mAwares.add(aware);
            }
        }
    }

    /**
     * Snapshot taken under the list's lock, so callers can notify listeners without holding it
     * while another thread adds one.
     */
    private BluetoothMgrAware[] getAwares() {
        synchronized (mAwares) {
            return mAwares.toArray(new BluetoothMgrAware[0]);
        }
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            for (BluetoothMgrAware aware : getAwares()) {
                // The device type is passed as reported, for example 2 for an LE-only device.
                aware.deviceDiscovered(device.getAddress(), device.getType(), device.getName(), rssi);
            }
        }
    };

    public synchronized int startScan() {
        // Returns -1 when the adapter refuses the scan, leaving mScanning unchanged.
        if (mAdapter == null || !mAdapter.startLeScan(mLeScanCallback)) {
            return -1;
        }
        mScanning = true;
        return 0;
    }

    public synchronized int stopScan() {
        // Returns -1 when no scan was started here, so a second stop does nothing.
        if (mAdapter == null || !mScanning) {
            return -1;
        }
        mAdapter.stopLeScan(mLeScanCallback);
        mScanning = false;
        return 0;
    }

    public synchronized int connectDevice(String deviceIdentifier) {
        // The address must be in the upper-case form checkBluetoothAddress accepts, such as
        // 00:11:22:33:AA:BB; lower-case is rejected, as is an address that already has a Gatt,
        // whether connected or still connecting.
        if (mAdapter == null || deviceIdentifier == null || mGatts.containsKey(deviceIdentifier)
                || !BluetoothAdapter.checkBluetoothAddress(deviceIdentifier)) {
            return -1;
        }
        // autoConnect false asks for a direct connection; the outcome arrives in
        // onConnectionStateChange.
        BluetoothGatt gatt = mAdapter.getRemoteDevice(deviceIdentifier).connectGatt(mContext, false, mGattCallback);
        if (gatt == null) {
            return -1;
        }
        mGatts.put(deviceIdentifier, gatt);
        return 0;
    }

    public synchronized int disconnectDevice(String deviceIdentifier) {
        BluetoothGatt gatt = deviceIdentifier == null ? null : mGatts.get(deviceIdentifier);
        if (gatt == null) {
            return -1;
        }
        // Only requests the disconnect; the Gatt is closed and forgotten when the disconnected
        // state is reported, so until then connectDevice for this address still returns -1.
        gatt.disconnect();
        return 0;
    }

    /** Queues the message; -1 when the device is not connected. */
    public int sendMessage(String deviceIdentifier, byte[] message) {
        // putMessage returns nonzero when the device has no queue, that is before its connected
        // callback or after its disconnected one.
        if (mMessageQueue.putMessage(deviceIdentifier, message) != 0) {
            return -1;
        }
        // If an earlier write is still in flight the new message stays queued and is written from
        // onCharacteristicWrite or the timeout check.
        sendNextMessage(deviceIdentifier);
        return 0;
    }

    /**
     * Writes the device's next message unless one is in flight, and schedules the timeout check.
     * Until service discovery has found a writable characteristic, messages wait in the queue.
     */
    private synchronized void sendNextMessage(String deviceIdentifier) {
        BluetoothGatt gatt = mGatts.get(deviceIdentifier);
        BluetoothGattCharacteristic characteristic = mWritables.get(deviceIdentifier);
        if (gatt == null || characteristic == null) {
            Log.w(TAG, "No writable characteristic on " + deviceIdentifier + " yet");
            return;
        }
        HashMap<String, Object> retMap = new HashMap<String, Object>();
        // getRecentMessage reports the queue's head and whether it is in flight; a head seen with
        // IsDoing false is marked in flight by that call, so a later call before setDone sees
        // IsDoing true and returns here.
        if (mMessageQueue.getRecentMessage(deviceIdentifier, retMap) != 0 || retMap.get("Message") == null
                || Boolean.TRUE.equals(retMap.get("IsDoing"))) {
            return;
        }
        MessageQueue.Message message = (MessageQueue.Message) retMap.get("Message");
        characteristic.setValue(message.content);
        // setDone removes the head, so a message whose write could not be started is dropped
        // rather than retried, and no timeout is scheduled for it.
        if (!gatt.writeCharacteristic(characteristic)) {
            mMessageQueue.setDone(deviceIdentifier);
            return;
        }
        // Rescheduled after each write so the delay tracks the earliest deadline across all
        // devices.
        scheduleTimeoutCheck();
    }

    /** Runs the timeout check when the earliest write in flight is due. */
    private void scheduleTimeoutCheck() {
        // Only one pending check exists at a time, and none is posted while getMinTimeoutTS is
        // negative, meaning nothing is in flight. Example: writes started at 0 ms and 1500 ms with
        // 5-second deadlines give a check at 5000 ms and then one at 6500 ms.
        mHandler.removeCallbacks(mTimeoutCheck);
        long timeout = mMessageQueue.getMinTimeoutTS();
        if (timeout >= 0) {
            mHandler.postDelayed(mTimeoutCheck, timeout);
        }
    }

    private final Runnable mTimeoutCheck = new Runnable() {
        @Override
        public void run() {
            // timeoutCheck releases writes whose deadline has passed, so the loop below can start
            // those devices' next messages.
            mMessageQueue.timeoutCheck();
            synchronized (BluetoothMgr.this) {
                // The manager's monitor is held for the whole loop over a key copy;
                // sendNextMessage takes the same monitor again, which Java's reentrant locks
                // allow.
                for (String identifier : mGatts.keySet().toArray(new String[0])) {
                    sendNextMessage(identifier);
                }
            }
            // Rescheduled even when nothing was sent, for deadlines still pending.
            scheduleTimeoutCheck();
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String identifier = gatt.getDevice().getAddress();
            // The status argument is not checked; only the new state decides what happens.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The queue exists from here on, so messages sent before discovery finishes are
                // accepted and wait until onServicesDiscovered finds a writable characteristic.
                mMessageQueue.addQueue(identifier);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Queued messages go with the queue, so sendMessage returns -1 for this device
                // from now on.
                mMessageQueue.removeQueue(identifier);
                mMessageQueue.setDone(identifier);
                synchronized (BluetoothMgr.this) {
                    mWritables.remove(identifier);
                    // Checking the removal result keeps a Gatt that destroy already closed from
                    // being closed again.
                    if (mGatts.remove(identifier) != null) {
                        gatt.close();
                    }
                }
            }
            // Each state change is reported with the raw new state and an empty latest value.
            for (BluetoothMgrAware aware : getAwares()) {
                aware.deviceStatusChanged(identifier, newState, "");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String identifier = gatt.getDevice().getAddress();
            // Walks every characteristic of every service: each writable one replaces the previous
            // mWritables entry, and each notifying one is subscribed.
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    // Write with or without response both qualify.
                    if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        synchronized (BluetoothMgr.this) {
                            mWritables.put(identifier, characteristic);
                        }
                    }
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        // Enables local delivery to onCharacteristicChanged; the descriptor write
                        // below tells the device to start sending.
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
            // Starts any message queued while discovery was running.
            sendNextMessage(identifier);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            for (BluetoothMgrAware aware : getAwares()) {
                aware.deviceMessageReceived(gatt.getDevice().getAddress(), characteristic.getUuid().toString(),
                        characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final String identifier = gatt.getDevice().getAddress();
            // Callbacks come on a binder thread; the queue moves on in the main thread, where
            // the timeout check runs too.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Any write result, success or failure, releases the head, since status is not
                    // looked at.
                    mMessageQueue.setDone(identifier);
                    sendNextMessage(identifier);
                }
            });
        }
    };

    public synchronized int beginShake() {
        // The sensor manager is created once and kept only after initialize succeeds, so a failed
        // attempt, such as with no accelerometer, can be retried later.
        if (mShakeManagement == null) {
            ShakeManagement shakeManagement = new ShakeManagement();
            if (shakeManagement.initialize(mContext) != 0) {
                return -1;
            }
            shakeManagement.setShakeListener(new ShakeManagement.ShakeListener() {
                @Override
                public void onShake(ShakeManagement shaker, ShakeManagement.ShakeEvent event) {
                    for (BluetoothMgrAware aware : getAwares()) {
                        // Shakes are reported as a connected status of SHAKE_IDENTIFIER, with the
                        // event's text as the latest value.
                        aware.deviceStatusChanged(SHAKE_IDENTIFIER, BluetoothProfile.STATE_CONNECTED, event.toString());
                    }
                }
            });
            mShakeManagement = shakeManagement;
        }
        // beginWork is called on every beginShake, including when shake sensing is already
        // working.
        return mShakeManagement.beginWork();
    }

    public synchronized int endShake() {
        if (mShakeManagement == null) {
            return -1;
        }
        // endWork keeps the manager, so a later beginShake reuses it.
        mShakeManagement.endWork();
        return 0;
    }

    public synchronized int beginMusic() {
        if (mMusicManagement == null) {
            MusicManagement musicManagement = new MusicManagement();
            if (musicManagement.initialize(mContext) != 0) {
                return -1;
            }
            musicManagement.setMusicListener(new MusicManagement.MusicListener() {
                @Override
                public void onMusic(MusicManagement mm, MusicManagement.MusicEvent musicEvent) {
                    for (BluetoothMgrAware aware : getAwares()) {
                        aware.deviceStatusChanged(MUSIC_IDENTIFIER, BluetoothProfile.STATE_CONNECTED, musicEvent.toString());
                    }
                }
            });
            mMusicManagement = musicManagement;
        }
        // The isWorking check keeps a second beginMusic from starting another worker while one
        // runs.
        return mMusicManagement.isWorking() ? 0 : mMusicManagement.beginWork();
    }

    public synchronized int endMusic() {
        if (mMusicManagement == null) {
            return -1;
        }
        mMusicManagement.endWork();
        return 0;
    }
}
