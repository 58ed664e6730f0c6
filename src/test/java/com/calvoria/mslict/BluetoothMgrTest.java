/*
 * Exercises BluetoothMgr against Robolectric's Bluetooth, sensor and audio shadows and reads the
 * manager's reports as the BleDevice calls that reach the engine. A helper builds a service with
 * one writable and one notifying characteristic and connects a device through the shadow Gatt. The
 * tests cover scanning, connecting, notifications, one write at a time, write timeouts, messages
 * sent before discovery, MessageQueue's rules, shake sensing and music colours.
 */
package com.calvoria.mslict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowSensor;

public class BluetoothMgrTest extends AppTestBase {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Set by each service() call, so it refers to the most recently built service's notifying
     * characteristic.
     */
    private BluetoothGattCharacteristic notifying;

    /**
     * Random UUIDs keep each service distinct; the notifying characteristic carries the
     * configuration descriptor, so the manager writes its enable value to it.
     */
    private BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifying = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifying);
        return service;
    }

    /** Connects the device through the manager, with its services discovered if given, and returns its Gatt. */
    private BluetoothGatt connect(BluetoothMgr mgr, String address, BluetoothGattService service) throws Exception {
        assertEquals(0, mgr.connectDevice(address));
        // The first Gatt the shadow device recorded is the one connectDevice created.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts().get(0);
        if (service != null) {
            // Adding the service before the connection lets the discovery the manager starts on
            // connect find it.
            shadowOf(gatt).addDiscoverableService(service);
        }
        // Reports the connected state to the manager's callback, which the engine receives as
        // status 2, STATE_CONNECTED, with an empty value.
        shadowOf(gatt).notifyConnection(address);
        assertEquals("BleDeviceStatusChangedNtf(" + address + ", 2, )", awaitCall("BleDeviceStatusChangedNtf"));
        return gatt;
    }

    private ShadowBluetoothGatt connect(BluetoothMgr mgr) throws Exception {
        return shadowOf(connect(mgr, ADDRESS, service()));
    }

    @Test
    public void deviceIsDiscoveredConnectedNotifiedAndWrittenOneMessageAtATime() throws Exception {
        startApp();
        BluetoothMgr mgr = mslict.getBluetoothMgr();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals(0, mgr.startScan());
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Purifier");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Delivers a scan result straight to the callback the manager registered.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        // Type 2 is BluetoothDevice.DEVICE_TYPE_LE, and -60 is the RSSI as given.
        assertEquals("BleDeviceDiscoveredNtf(" + ADDRESS + ", 2, Purifier, -60)", awaitCall("BleDeviceDiscoveredNtf"));

        ShadowBluetoothGatt gatt = connect(mgr);
        // Discovery's only write so far is the notification enable value on the configuration
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getLatestWrittenBytes());
        notifying.setValue(new byte[] {1, 2, (byte) 0xff});
        gatt.getGattCallback().onCharacteristicChanged(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0), notifying);
        // The bytes 1, 2 and 0xff arrive as the lower-case hex text 0102ff.
        assertEquals("BleDeviceMessageReceivedNtf(" + ADDRESS + ", " + NOTIFY_UUID + ", 0102ff)",
                awaitCall("BleDeviceMessageReceivedNtf"));

        assertEquals(0, mgr.sendMessage(ADDRESS, new byte[] {0x11}));
        assertEquals(0, mgr.sendMessage(ADDRESS, new byte[] {0x22}));
        // The first message is written at once; the second waits because the first is still in
        // flight.
        assertArrayEquals(new byte[] {0x11}, gatt.getLatestWrittenBytes());
        idleMain(); // the first write's callback
        assertArrayEquals(new byte[] {0x22}, gatt.getLatestWrittenBytes());

        assertEquals(0, mgr.disconnectDevice(ADDRESS));
        assertEquals("BleDeviceStatusChangedNtf(" + ADDRESS + ", 0, )", awaitCall("BleDeviceStatusChangedNtf"));
        // The disconnected callback closed the Gatt and removed the device's queue and map entry,
        // hence the two -1 results below.
        assertTrue(gatt.isClosed());
        assertEquals(-1, mgr.sendMessage(ADDRESS, new byte[] {0x33}));
        assertEquals(-1, mgr.disconnectDevice(ADDRESS));
    }

    @Test
    public void writesThatAreNeverConfirmedAreEachReleasedByTheirOwnTimeout() throws Exception {
        startApp();
        BluetoothMgr mgr = mslict.getBluetoothMgr();
        ShadowBluetoothGatt first = connect(mgr);
        ShadowBluetoothGatt second = shadowOf(connect(mgr, "00:11:22:33:AA:CC", service()));
        // Replacing the callbacks keeps the shadow from reaching the manager's
        // onCharacteristicWrite, so only timeouts can release these writes.
        first.setGattCallback(new BluetoothGattCallback() {}); // the devices never confirm a write
        second.setGattCallback(new BluetoothGattCallback() {});
        long start = System.currentTimeMillis();
        // 0x11 goes out at about 0 ms with a deadline near 5000 ms; at 1500 ms 0x21 goes to the
        // second device with a deadline near 6500 ms, and 0x22 waits behind it.
        mgr.sendMessage(ADDRESS, new byte[] {0x11});
        Thread.sleep(1500);
        mgr.sendMessage("00:11:22:33:AA:CC", new byte[] {0x21});
        mgr.sendMessage("00:11:22:33:AA:CC", new byte[] {0x22});
        // The real sleeps let the deadlines pass while idleFor runs the delayed check posted on
        // the main looper; at 5100 ms only the first device is released, so the second still shows
        // 0x21.
        Thread.sleep(start + 5100 - System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the first device's timeout
        assertArrayEquals(new byte[] {0x21}, second.getLatestWrittenBytes());
        // At 6700 ms the second device's deadline has passed as well, so the check writes its
        // queued 0x22.
        Thread.sleep(start + 6700 - System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the second device's timeout
        assertArrayEquals(new byte[] {0x22}, second.getLatestWrittenBytes());
        // The first device's write was released by its own timeout, so a new message is written at
        // once.
        mgr.sendMessage(ADDRESS, new byte[] {0x12});
        assertArrayEquals(new byte[] {0x12}, first.getLatestWrittenBytes());
    }

    @Test
    public void aMessageSentBeforeServiceDiscoveryIsWrittenAfterIt() throws Exception {
        startApp();
        BluetoothMgr mgr = mslict.getBluetoothMgr();
        // Connecting without a service leaves discovery with nothing writable.
        BluetoothGatt gatt = connect(mgr, ADDRESS, null);
        assertEquals(0, mgr.sendMessage(ADDRESS, new byte[] {(byte) 0xb1}));
        // Accepted because the queue exists, but not written while no writable characteristic is
        // known.
        assertEquals(null, shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(gatt).addDiscoverableService(service());
        // A second discovery finds the writable characteristic and sends the waiting message after
        // the descriptor write.
        gatt.discoverServices();
        idleMain();
        assertArrayEquals(new byte[] {(byte) 0xb1}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void queueKeepsOneMessageInFlightPerDevice() {
        MessageQueue queue = new MessageQueue();
        HashMap<String, Object> ret = new HashMap<>();
        // Without addQueue, putMessage and getRecentMessage return -1, and getMinTimeoutTS is -1
        // because nothing is in flight.
        assertEquals(-1, queue.putMessage("d", new byte[] {1}));
        assertEquals(-1, queue.getRecentMessage("d", ret));
        assertEquals(-1, queue.getMinTimeoutTS());

        queue.addQueue("d");
        queue.putMessage("d", new byte[] {1});
        queue.putMessage("d", new byte[] {2});
        // The first look at a head returns IsDoing false and marks it in flight; the second look
        // sees IsDoing true.
        queue.getRecentMessage("d", ret);
        assertArrayEquals(new byte[] {1}, ((MessageQueue.Message) ret.get("Message")).content);
        assertEquals(Boolean.FALSE, ret.get("IsDoing"));
        queue.getRecentMessage("d", ret);
        assertArrayEquals(new byte[] {1}, ((MessageQueue.Message) ret.get("Message")).content);
        assertEquals(Boolean.TRUE, ret.get("IsDoing"));
        long left = queue.getMinTimeoutTS();
        // The deadline is about 5 seconds after the head went in flight, so a little under 5000 ms
        // remains here.
        assertTrue("time left before the timeout: " + left, left > 4000 && left <= 5000);

        // setDone drops the head, making message 2 the next one.
        queue.setDone("d");
        queue.getRecentMessage("d", ret);
        assertArrayEquals(new byte[] {2}, ((MessageQueue.Message) ret.get("Message")).content);

        queue.removeQueue("d");
        // After removeQueue the device is unknown again.
        assertEquals(-1, queue.putMessage("d", new byte[] {3}));
    }

    @Test
    public void shakesAreReportedUntilShakeSensingEnds() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        startApp();
        BluetoothMgr mgr = mslict.getBluetoothMgr();
        // With no accelerometer, beginShake fails and keeps no manager, so the next call builds a
        // new one.
        assertEquals(-1, mgr.beginShake()); // no accelerometer
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        assertEquals(0, mgr.beginShake());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, 0.25f, 9.5f}).build());
        assertEquals("BleDeviceStatusChangedNtf(" + BluetoothMgr.SHAKE_IDENTIFIER + ", 2, (1.0,0.25,9.5))",
                awaitCall("BleDeviceStatusChangedNtf"));
        assertEquals(0, mgr.endShake());
        // Ending shake sensing unregisters the sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void musicColoursAreReportedUntilMusicEnds() throws Exception {
        // Every AudioRecord read gets a sine wave of amplitude 8000 and takes 50 ms.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i * 0.3));
                }
                try {
                    Thread.sleep(50); // as long as the microphone takes to fill the buffer
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInShorts;
            }
        });
        startApp();
        BluetoothMgr mgr = mslict.getBluetoothMgr();
        assertEquals(0, mgr.beginMusic());
        // A colour report is three numbers in parentheses, which may be negative or in exponent
        // form.
        assertTrue(awaitCall("BleDeviceStatusChangedNtf").matches(
                "BleDeviceStatusChangedNtf\\(" + BluetoothMgr.MUSIC_IDENTIFIER + ", 2, \\([-0-9.E]+,[-0-9.E]+,[-0-9.E]+\\)\\)"));
        assertEquals(0, mgr.endMusic());
        // The first window drains reports produced before endMusic took effect; the second must
        // stay empty.
        callsWithin("BleDeviceStatusChangedNtf", 200);
        assertTrue(callsWithin("BleDeviceStatusChangedNtf", 300).isEmpty());

        // Beginning twice leaves one worker, so ending stops the colours.
        MusicManagement music = new MusicManagement();
        AtomicInteger colours = new AtomicInteger();
        music.setMusicListener((mm, event) -> colours.incrementAndGet());
        assertEquals(0, music.initialize(activity));
        assertEquals(0, music.beginWork());
        assertEquals(0, music.beginWork());
        music.endWork();
        Thread.sleep(200);
        // The count after 200 ms must not grow in the next 300 ms, so no worker outlived endWork.
        int ended = colours.get();
        Thread.sleep(300);
        assertEquals(ended, colours.get());
        music.destroy();
    }
}
