/*
 * Checks, under Robolectric, the connection state, Wi-Fi details and device facts that mslict
 * reports. connectTo replaces the shadow ConnectivityManager's active network, so each
 * getConnectedType call sees the new type. MonitorNetwork is called before any CONNECTIVITY_ACTION
 * broadcast, and each broadcast is then expected to produce a SetNetworkChanged call carrying the
 * state of that moment. The static uuid field in mslict caches the device id, so the UDID checks
 * clear it before each case and once more at the end.
 */
package com.calvoria.mslict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public class NetworkAndDeviceTest extends AppTestBase {
    /**
     * A negative type leaves no active network, which mslict reports as NotReachable; any other
     * value becomes a connected NetworkInfo of that ConnectivityManager type.
     */
    private void connectTo(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void connectionTypeAndItsChangesReachTheEngine() throws Exception {
        startApp();
        connectTo(ConnectivityManager.TYPE_WIFI);
        assertEquals("ReachableViaWiFi", mslict.getConnectedType());
        connectTo(ConnectivityManager.TYPE_MOBILE);
        assertEquals("ReachableViaWWAN", mslict.getConnectedType());
        connectTo(-1);
        assertEquals("NotReachable", mslict.getConnectedType());

        // The first broadcast reports the NotReachable state left by connectTo(-1) just above.
        mslict.MonitorNetwork();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("SetNetworkChanged(NotReachable)", awaitCall("SetNetworkChanged"));
        // The state changes before the broadcast is sent, so the awaited call carries
        // ReachableViaWiFi.
        connectTo(ConnectivityManager.TYPE_WIFI);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("SetNetworkChanged(ReachableViaWiFi)", awaitCall("SetNetworkChanged"));
    }

    @Test
    public void wifiConnectionScanAndDns() {
        startApp();
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setMacAddress("66:77:88:99:aa:bb");
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        // getWIFIService returns flat key/value pairs in a fixed order; no IP address was set on
        // the shadow WifiInfo, so the int address prints as 0.
        assertArrayEquals(new String[] {"ssid", "home", "bssid", "00:11:22:33:44:55", "ipaddr", "0",
                "macaddr", "66:77:88:99:aa:bb", "networkid", "3", "linkspeed", "72", "rssi", "-50"},
                mslict.getWIFIService());

        shadowOf(wifi).setStartScanSucceeds(true);
        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("office", "00:aa:bb:cc:dd:ee", "[WPA2-PSK]", -70, 2437)));
        // Each scan result becomes two entries: its SSID, then one comma-joined string of bssid,
        // capabilities, frequency and level, so a single network gives a two-element array.
        assertArrayEquals(new String[] {"office", "bssid=00:aa:bb:cc:dd:ee,capabilities=[WPA2-PSK],frequency=2437,level=-70"},
                mslict.scanWifiList());
        shadowOf(wifi).setStartScanSucceeds(false);
        // The scan results are still set, but a failed startScan makes the list empty.
        assertEquals(0, mslict.scanWifiList().length);

        // This Android version's WifiConfiguration has no linkProperties field, so no DNS servers.
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps the SSID wrapped in double quotes.
        home.SSID = "\"home\"";
        wifi.addNetwork(home);
        assertNull(mslict.getDnsServers());
    }

    @Test
    public void appAndDeviceFacts() throws Exception {
        // The UI mode is set before startApp; UI_MODE_TYPE_NORMAL is 1 and UI_MODE_TYPE_TELEVISION
        // is 4, which gives "ModelType:1,TV=4".
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        startApp();
        assertEquals("com.calvoria.mfresh", mslict.getAppPkgName());
        assertEquals("1.0", mslict.getVersionName());
        assertEquals("HomeHub", mslict.getAppName());
        assertEquals(Build.MODEL, mslict.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, mslict.getAndroidVer());
        assertEquals("en_US", mslict.getLangLocation());
        assertEquals("ModelType:1,TV=4", mslict.getCurrentModelType());

        // Clearing the cached uuid makes getUDID derive the id again from the current settings.
        ReflectionHelpers.setStaticField(mslict.class, "uuid", null);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String udid = mslict.getUDID();
        // The id is the name-based UUID of the ANDROID_ID's UTF-8 bytes.
        assertEquals(UUID.nameUUIDFromBytes("a1b2c3d4e5f60718".getBytes(StandardCharsets.UTF_8)).toString(), udid);
        // A second call returns the cached value unchanged.
        assertEquals(udid, mslict.getUDID());

        // The one ANDROID_ID that many devices share falls through to the telephony device id.
        ReflectionHelpers.setStaticField(mslict.class, "uuid", null);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The telephony device id is hashed the same way as an ANDROID_ID would be.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes(StandardCharsets.UTF_8)).toString(), mslict.getUDID());
        // So does a device with no ANDROID_ID at all.
        ReflectionHelpers.setStaticField(mslict.class, "uuid", null);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes(StandardCharsets.UTF_8)).toString(), mslict.getUDID());
        // Cleared again so the telephony-derived id does not carry into later getUDID calls.
        ReflectionHelpers.setStaticField(mslict.class, "uuid", null);
    }
}
