/*
 * Tests how the engine drives a map view through Cocos2dxMapViewHelper: creating it and setting
 * its size, setting and reading back the region, center, span, map type and settings, adding and
 * removing annotations and overlays, passing an info window click to the engine, removing the
 * view, and having the map follow location fixes. engine runs each batch of helper calls on the GL
 * thread and waits for it, while mapView and reflection on the view's marker and overlay maps let
 * the test check the resulting state directly.
 */
package com.calvoria.mslict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.Polyline;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.cocos2dx.lib.Cocos2dxAMapView;
import org.cocos2dx.lib.Cocos2dxMapUtils;
import org.cocos2dx.lib.Cocos2dxMapViewHelper;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class MapViewTest extends AppTestBase {
    /** Runs the engine's calls on its GL thread while the main looper runs, as in the app. */
    private <T> T engine(Callable<T> calls) throws Exception {
        // The FutureTask lets the test wait for the GL thread and get its value. task.get rethrows
        // an exception from the calls wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(calls);
        activity.runOnGLThread(task);
        await("the engine's calls", task::isDone);
        return task.get();
    }

    private Cocos2dxAMapView mapView(int tag) {
        // Views are kept in the helper's static mapViews registry, keyed by tag; an unknown or
        // removed tag gives null.
        return (Cocos2dxAMapView) ReflectionHelpers.<android.util.SparseArray<?>>getStaticField(
                Cocos2dxMapViewHelper.class, "mapViews").get(tag);
    }

    private static double value(String encoded, String key) {
        // pickupValueMap splits key=value pairs. A missing key passes null to parseDouble, which
        // throws.
        return Double.parseDouble(Cocos2dxMapUtils.pickupValueMap(encoded).get(key));
    }

    @Test
    public void theEngineDrivesAMapView() throws Exception {
        startApp();
        int tag = engine(() -> {
            int created = Cocos2dxMapViewHelper.createMapView();
            Cocos2dxMapViewHelper.setMapViewRect(created, 10, 20, 320, 240);
            Cocos2dxMapViewHelper.setRegion(created, "latitude=30.25;longitude=120.15;latitudeDelta=0.1;longitudeDelta=0.1");
            return created;
        });
        String region = engine(() -> Cocos2dxMapViewHelper.getRegion(tag));
        assertEquals(30.25, value(region, "latitude"), 1e-4);
        assertEquals(120.15, value(region, "longitude"), 1e-4);
        // Both spans read back 1.2 times what was asked: 0.1 gives 0.12 here, and 0.03 gives 0.036
        // below.
        assertEquals(0.12, value(region, "latitudeDelta"), 1e-6);
        // The width comes from the rect given to setMapViewRect.
        assertEquals(320, mapView(tag).getLayoutParams().width);

        String center = engine(() -> {
            Cocos2dxMapViewHelper.setCenterCoordindate(tag, "latitude=31.2;longitude=121.5");
            return Cocos2dxMapViewHelper.getCenterCoordiante(tag);
        });
        assertEquals(31.2, value(center, "latitude"), 1e-4);
        assertEquals(121.5, value(center, "longitude"), 1e-4);
        String span = engine(() -> {
            Cocos2dxMapViewHelper.setSpan(tag, "latitudeDelta=0.03;longitudeDelta=0.03");
            return Cocos2dxMapViewHelper.getSpan(tag);
        });
        assertEquals(0.036, value(span, "longitudeDelta"), 1e-6);
        // The satellite map type reads back as 1.
        assertEquals(1, (int) engine(() -> {
            Cocos2dxMapViewHelper.setMapType(tag, Cocos2dxMapUtils.MapType_Satellite);
            return Cocos2dxMapViewHelper.getMapType(tag);
        }));
        assertEquals("contentScaleFactor=3.0", engine(() -> {
            Cocos2dxMapViewHelper.setSettings(tag, "contentScaleFactor=3.0");
            return Cocos2dxMapViewHelper.getSettings(tag);
        }));

        // These are the view's live maps, keyed by the names passed to addAnnotation and
        // addOverlay, so later assertions see later adds and removes.
        Map<String, Marker> markers = ReflectionHelpers.getField(mapView(tag), "markerMap");
        Map<String, Object> overlays = ReflectionHelpers.getField(mapView(tag), "overlayMap");
        engine(() -> {
            Cocos2dxMapViewHelper.addAnnotation(tag, "home", "latitude=30.25;longitude=120.15;title=Home;pinColor=GREEN");
            Cocos2dxMapViewHelper.addAnnotation(tag, "shop", "latitude=30.26;longitude=120.16;imageFile=marker.png;imageLabel=7");
            Cocos2dxMapViewHelper.addOverlay(tag, "zone", "style=CIRCLE;radius=100;coordinate=30.25,120.15;fillColor=255,0,0,128");
            Cocos2dxMapViewHelper.addOverlay(tag, "path", "style=POLYLINE;coordinates=30.25,120.15,30.26,120.16;lineDashPattern=2");
            return null;
        });
        assertEquals(30.25, markers.get("home").getPosition().latitude, 1e-6);
        // A base width of 8 at the scale factor of 3.0 set above gives 24.
        assertEquals(8 * 3, markers.get("shop").getIcons().get(0).getWidth()); // at the content scale factor
        // The style key selects the overlay type: CIRCLE makes a Circle and POLYLINE makes a
        // Polyline.
        assertTrue(overlays.get("zone") instanceof Circle);
        assertTrue(overlays.get("path") instanceof Polyline);

        // A click on the annotation's info window reaches the engine.
        AMap.OnInfoWindowClickListener click = findListener(mapView(tag).getMap());
        click.onInfoWindowClick(markers.get("home"));
        // The engine gets the view's tag and the annotation's name.
        assertEquals("onAnnotationClickEvent(" + tag + ", home)", awaitCall("onAnnotationClickEvent"));

        engine(() -> {
            Cocos2dxMapViewHelper.removeAnnotation(tag, "home");
            Cocos2dxMapViewHelper.removeAnnotation(tag, "shop");
            Cocos2dxMapViewHelper.removeOverlay(tag, "zone");
            Cocos2dxMapViewHelper.removeOverlay(tag, "path");
            return null;
        });
        assertTrue(markers.isEmpty());
        assertTrue(overlays.isEmpty());

        // The view is kept before removal, because the registry no longer finds it afterwards.
        Cocos2dxAMapView view = mapView(tag);
        engine(() -> {
            Cocos2dxMapViewHelper.removeMapView(tag);
            return null;
        });
        assertFalse(view.isAttachedToWindow());
        // A removed tag reads back an empty region.
        assertEquals("", engine(() -> Cocos2dxMapViewHelper.getRegion(tag)));
    }

    /** The info window click listener that the map view registered on its map. */
    private static AMap.OnInfoWindowClickListener findListener(AMap map) throws Exception {
        // Reads the map's field a and searches its class and each superclass for the first field
        // whose type is an info window click listener; if none is found, the test fails.
        Object delegate = ReflectionHelpers.getField(map, "a");
        for (Class<?> type = delegate.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (AMap.OnInfoWindowClickListener.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return (AMap.OnInfoWindowClickListener) field.get(delegate);
                }
            }
        }
        throw new AssertionError("no info window click listener");
    }

    @Test
    public void aFixMovesATrackingMapToIt() throws Exception {
        startApp();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        int tag = engine(() -> {
            int created = Cocos2dxMapViewHelper.createMapView();
            Cocos2dxMapViewHelper.setCenterCoordindate(created, "latitude=39.9;longitude=116.4");
            // The map shows the user's location in follow mode, so each fix should move its
            // center.
            Cocos2dxMapViewHelper.setShowsUserLocation(created, true);
            Cocos2dxMapViewHelper.setUserTrackingMode(created, Cocos2dxMapUtils.UserTrackingMode_Follow);
            return created;
        });
        assertTrue(engine(() -> Cocos2dxMapViewHelper.getShowsUserLocation(tag)));
        mslict.startUpdateLocation();
        try {
            LocationTest.simulateFix(activity, 30.25, 120.15, 20f);
            // Waiting for the engine's notification means the fix has been handled before the
            // center is read.
            awaitCall("LocationMgmtLocationChangedNtf");
            String center = engine(() -> Cocos2dxMapViewHelper.getCenterCoordiante(tag));
            assertEquals(30.25, value(center, "latitude"), 1e-4);
            assertEquals(120.15, value(center, "longitude"), 1e-4);

            // Steps under the 16 m threshold add up until the map follows them.
            LocationTest.simulateFix(activity, 30.2501, 120.15, 20f);
            awaitCall("LocationMgmtLocationChangedNtf");
            // A step of 0.0001 degrees of latitude is about 11 m, under 16 m, but two steps add up
            // to about 22 m, so the center moves to 30.2502.
            LocationTest.simulateFix(activity, 30.2502, 120.15, 20f);
            awaitCall("LocationMgmtLocationChangedNtf");
            center = engine(() -> Cocos2dxMapViewHelper.getCenterCoordiante(tag));
            assertEquals(30.2502, value(center, "latitude"), 5e-5);
        } finally {
            // Stopping in finally brings the caller count back down, even if the test fails.
            mslict.stopUpdateLocation();
        }
    }
}
