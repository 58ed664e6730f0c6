/*
 * Tests location updates and reverse geocoding as the engine sees them through its notification
 * calls. Updates are counted per caller: each startUpdateLocation adds a caller and each
 * stopUpdateLocation removes one, and fixes are forwarded only while the count is above zero.
 * Reverse geocoding goes through GeocodeSearch for a point in China and through the Google geocode
 * JSON service, served by the test server, elsewhere. simulateFix is also used by MapViewTest.
 */
package com.calvoria.mslict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.services.geocoder.GeocodeSearch;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxMapLocationChangedListener;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class LocationTest extends AppTestBase {
    static void simulateFix(Context context, double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // The clock is moved on before the fix is built, so each fix comes a full client interval
        // after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the client's interval
        fix.setTime(System.currentTimeMillis());
        // Both timestamps are taken after the clock has advanced, so the fix is current by the
        // moved-on clocks.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void fixesReachTheEngineAndMapListenersWhileCallersRemain() throws Exception {
        startApp();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        List<String> mapFixes = new ArrayList<>();
        // Map listeners get the accuracy as well, which the engine's message leaves out.
        Cocos2dxMapLocationChangedListener listener = mapFixes::add;
        activity.addMapLocationChangedListener(listener);
        try {
            mslict.startUpdateLocation();
            // Two starts and one stop leave one caller, so the fixes below are still forwarded.
            mslict.startUpdateLocation();
            mslict.stopUpdateLocation();
            assertEquals(1, mslict.getUpdateLocationCallerNumber());
            simulateFix(activity, 30.25, 120.15, 25f);
            assertEquals("LocationMgmtLocationChangedNtf(latitude=30.25;longitude=120.15)",
                    awaitCall("LocationMgmtLocationChangedNtf"));
            simulateFix(activity, 30.5, 120.5, 30f);
            assertEquals("LocationMgmtLocationChangedNtf(latitude=30.5;longitude=120.5)",
                    awaitCall("LocationMgmtLocationChangedNtf"));
            assertEquals(List.of("latitude=30.25;longitude=120.15;accuracy=25.0",
                    "latitude=30.5;longitude=120.5;accuracy=30.0"), mapFixes);
            assertEquals("latitude=30.5;longitude=120.5", mslict.getLocation());

            mslict.startUpdateLocation(); // a second caller gets the cached fix at once
            assertEquals("LocationMgmtLocationChangedNtf(latitude=30.5;longitude=120.5)",
                    awaitCall("LocationMgmtLocationChangedNtf"));
            mslict.stopUpdateLocation();
            mslict.stopUpdateLocation();
            assertEquals(0, mslict.getUpdateLocationCallerNumber());
            // With no callers left, the cached fix is cleared, and a later fix produces no
            // notification within 300 ms.
            assertEquals("", mslict.getLocation());
            simulateFix(activity, 31, 121, 10f);
            assertTrue(callsWithin("LocationMgmtLocationChangedNtf", 300).isEmpty());
        } finally {
            // Removed in finally so that a failed assertion doesn't leave the listener registered
            // on the activity.
            activity.removeMapLocationChangedListener(listener);
        }
    }

    @Test
    public void aProviderThatIsOffEndsInErrorUntilItIsSwitchedOn() throws Exception {
        startApp();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        mslict.startUpdateLocation();
        // With the provider off, the start ends in ERROR at once.
        assertEquals("LocationMgmtLocationChangedNtf(ERROR)", awaitCall("LocationMgmtLocationChangedNtf"));
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Once the provider is switched on, the caller from the start above gets fixes without
        // calling start again.
        simulateFix(activity, 30.25, 120.15, 25f);
        assertEquals("LocationMgmtLocationChangedNtf(latitude=30.25;longitude=120.15)",
                awaitCall("LocationMgmtLocationChangedNtf"));
        mslict.stopUpdateLocation();
        assertEquals(0, mslict.getUpdateLocationCallerNumber());
    }

    private static void geocoderFinds(String... lines) {
        // Reaches the Geocoder inside mslict's static GeocodeSearch and sets what it returns. With
        // no lines, the result is an empty list; otherwise it is one address with the lines in
        // order.
        GeocodeSearch search = ReflectionHelpers.getStaticField(mslict.class, "geocoderSearch");
        List<Address> found = new ArrayList<>();
        if (lines.length > 0) {
            Address address = new Address(Locale.CHINA);
            for (int i = 0; i < lines.length; i++) {
                address.setAddressLine(i, lines[i]);
            }
            found.add(address);
        }
        shadowOf((Geocoder) ReflectionHelpers.getField(search, "mGeocoder")).setFromLocation(found);
    }

    @Test
    public void aPointInChinaIsReverseGeocodedThroughGeocodeSearch() throws Exception {
        startApp();
        geocoderFinds("浙江省杭州市西湖区", "文三路 90 号");
        // The notification lists the coordinates and then each address line, separated by commas.
        assertEquals(0, mslict.reverseGeocode("latitude=30.25;longitude=120.15"));
        assertEquals("LocationMgmtGeocodeReversedNtf(latitude=30.25;longitude=120.15, 浙江省杭州市西湖区, 文三路 90 号)",
                awaitCall("LocationMgmtGeocodeReversedNtf"));

        // An empty geocoder result gives ERROR in place of an address.
        geocoderFinds();
        mslict.reverseGeocode("latitude=30.25;longitude=120.15");
        assertEquals("LocationMgmtGeocodeReversedNtf(latitude=30.25;longitude=120.15, ERROR)",
                awaitCall("LocationMgmtGeocodeReversedNtf"));
    }

    @Test
    public void aPointOutsideChinaIsReverseGeocodedThroughGoogle() throws Exception {
        String json = "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"Place du Parvis, Paris\"}]}";
        serve(Map.of("/maps/api/geocode/json", json.getBytes(StandardCharsets.UTF_8)));
        startApp();
        assertEquals(0, mslict.reverseGeocode("latitude=48.85;longitude=2.35"));
        assertEquals("LocationMgmtGeocodeReversedNtf(latitude=48.85;longitude=2.35, Place du Parvis, Paris)",
                awaitCall("LocationMgmtGeocodeReversedNtf"));
        // The query sends the coordinates as latlng=lat,lng with sensor=false; the trailing space
        // ends the request path in the request line.
        assertTrue(requests.toString(), requests.contains("GET /maps/api/geocode/json?latlng=48.85,2.35&sensor=false "));
    }

    @Test
    public void aFailedGoogleLookupSendsAnEmptyAddressAndBadInputIsRefused() throws Exception {
        String json = "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
        serve(Map.of("/maps/api/geocode/json", json.getBytes(StandardCharsets.UTF_8)));
        startApp();
        // A ZERO_RESULTS reply still sends a notification, with an empty address.
        mslict.reverseGeocode("latitude=60.1;longitude=10.7");
        assertEquals("LocationMgmtGeocodeReversedNtf(latitude=60.1;longitude=10.7, )",
                awaitCall("LocationMgmtGeocodeReversedNtf"));
        // A missing longitude gives -1, and so does the full pair at -33.9, 151.2, so a complete
        // pair alone isn't enough; neither refused call sends a notification.
        assertEquals(-1, mslict.reverseGeocode("latitude=30.25"));
        assertEquals(-1, mslict.reverseGeocode("latitude=-33.9;longitude=151.2"));
        assertEquals(Collections.emptyList(), callsWithin("LocationMgmtGeocodeReversedNtf", 300));
    }
}
