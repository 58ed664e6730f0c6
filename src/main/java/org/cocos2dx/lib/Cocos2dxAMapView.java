/*
 * Wraps the AMap 2D map view so map, annotation and overlay commands, sent as encoded key-value
 * strings, drive the map, and map events flow back through Cocos2dxMapViewHelper. The class must
 * be constructed and then have initialize called, which fetches the AMap object the other methods
 * dereference; destroy detaches location updates and ends the view. Location fixes come from a
 * context that implements Cocos2dxMapLocationProvider and reach the map through a custom
 * LocationSource, filtered by distance and by the tracking mode. Markers and overlays are kept in
 * identifier-keyed maps, guarded by locking on those maps, so they can be removed or looked up by
 * identifier.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Cocos2dxAMapView extends MapView implements Cocos2dxMapView {

	private static final String TAG = Cocos2dxMapViewHelper.class.getSimpleName();

	/**
	 * Identifies this view in callbacks to Cocos2dxMapViewHelper; -1 when the one-argument
	 * constructor is used.
	 */
	private int mViewTag = -1;
	/**
	 * Settings parsed from the string given to setSettings; only "contentScaleFactor" is read in
	 * this class.
	 */
	private HashMap<String, String> settingsMap;
	/**
	 * Annotation identifier to its marker; only non-null markers are stored, so the loops over it
	 * never see null values.
	 */
	private HashMap<String, Marker> markerMap;
	/**
	 * Overlay identifier to its Circle or Polyline; these are the only two types put here, and
	 * removal handles just those.
	 */
	private HashMap<String, Object> overlayMap;

	private AMap aMap;
	private Cocos2dxMapLocationChangedListener mapLocationChangedListener;
	/**
	 * Set by the LocationSource's activate and cleared by deactivate; volatile because it is
	 * written from map callbacks and read in the location listener.
	 */
	private volatile LocationSource.OnLocationChangedListener aMapLocationChangedListener;

	private int userTrackingMode = Cocos2dxMapUtils.UserTrackingMode_None;
	/**
	 * Minimum distance in metres between forwarded fixes; with the default 16.0, a fix 10 m from
	 * the last one is dropped and one 20 m away is forwarded.
	 */
	private double userTrackingAccuracy = 16.0;
	/**
	 * Last forwarded fix, starting at 0,0 until the first update passes the distance check.
	 */
	private double latestMapLocationChangedLatitude = 0.0;
	private double latestMapLocationChangedLongitude = 0.0;

	public Cocos2dxAMapView(Context context) {
		this(context, -1);
	}

	public Cocos2dxAMapView(Context context, int viewTag) {
		super(context);
		this.mViewTag = viewTag;
		this.settingsMap = new HashMap<String, String>();
		this.markerMap = new HashMap<String, Marker>();
		this.overlayMap = new HashMap<String, Object>();

		this.mapLocationChangedListener = new Cocos2dxMapLocationChangedListener() {
			@Override
			public void onMapLocationChanged(String location) {
				// Updates arriving before initialize has set aMap are ignored.
				if (null == Cocos2dxAMapView.this.aMap) {
					return;
				}
				// Read once into a local so a deactivate between the null check and the call can't
				// clear it mid-update.
				final LocationSource.OnLocationChangedListener aMapListener =
						Cocos2dxAMapView.this.aMapLocationChangedListener;
				if (null == aMapListener) {
					return;
				}
				Map<String, String> locationMap = Cocos2dxMapUtils.pickupValueMap(location);
				double latitude = Cocos2dxMapUtils.toDoubleFromString(locationMap.get("latitude"), -1.0);
				double longitude = Cocos2dxMapUtils.toDoubleFromString(locationMap.get("longitude"), -1.0);
				// A fix with no "accuracy" value is reported with 64.0 as its fallback accuracy.
				double accuracy = Cocos2dxMapUtils.toDoubleFromString(locationMap.get("accuracy"), 64.0);

				// Coordinates below zero, including the -1.0 fallback for a missing value, are
				// treated as no fix and the update is dropped.
				if (latitude < 0.0 || longitude < 0.0) {
					return;
				}

				Log.e(TAG, "AMap receive MapLocationChanged " + location);
				// distanceBetween writes the metres between the new fix and the last forwarded one
				// into results[0].
				float[] results = new float[1];
				android.location.Location.distanceBetween(latitude, longitude,
						Cocos2dxAMapView.this.latestMapLocationChangedLatitude,
						Cocos2dxAMapView.this.latestMapLocationChangedLongitude, results);
				Log.e(TAG, "AMap MapLocationChanged distance is " + results[0]
						+ ", the userTrackingAccuracy is "
						+ Cocos2dxAMapView.this.userTrackingAccuracy);

				// Location updates closer than userTrackingAccuracy metres to the last accepted
				// fix are dropped, so small jitter never reaches the map. The first fix is
				// measured against the 0,0 starting point and so is almost always forwarded.
				if (results[0] >= Cocos2dxAMapView.this.userTrackingAccuracy) {
					android.location.Location aMapLocation = new Location("AMap");
					aMapLocation.setLatitude(latitude);
					aMapLocation.setLongitude(longitude);
					aMapLocation.setAccuracy((float) accuracy);

					if (Cocos2dxAMapView.this.userTrackingMode == Cocos2dxMapUtils.UserTrackingMode_None) {
						// report the location but keep the camera where it is
						CameraPosition currCenterPosition = Cocos2dxAMapView.this.aMap.getCameraPosition();
						// With no camera position the fix is not reported at all in this mode.
						if (null != currCenterPosition) {
							double currLatitude = currCenterPosition.target.latitude;
							double currLongitude = currCenterPosition.target.longitude;
							aMapListener.onLocationChanged(aMapLocation);
							Cocos2dxAMapView.this.aMap.moveCamera(
									CameraUpdateFactory.changeLatLng(
											new LatLng(currLatitude, currLongitude)));
						}
					}

					// Both follow modes behave the same here: the fix is reported and the camera
					// centre moves to it; no heading is applied.
					if (Cocos2dxAMapView.this.userTrackingMode == Cocos2dxMapUtils.UserTrackingMode_Follow
							|| Cocos2dxAMapView.this.userTrackingMode == Cocos2dxMapUtils.UserTrackingMode_FollowWithHeading) {
						aMapListener.onLocationChanged(aMapLocation);
						Cocos2dxAMapView.this.aMap.moveCamera(
								CameraUpdateFactory.changeLatLng(
										new LatLng(latitude, longitude)));
					}

					// The position is stored only when the update passes the threshold, so slow
					// drift in steps under it adds up until it is reported.
					Cocos2dxAMapView.this.latestMapLocationChangedLatitude = latitude;
					Cocos2dxAMapView.this.latestMapLocationChangedLongitude = longitude;
				}
			}
		};

		// Lets the map view take focus, including in touch mode.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	/**
	 * Must run before any method that reads aMap, since aMap stays null until this line; onCreate
	 * gets no saved state.
	 */
	public void initialize() {
		this.onCreate(null);

		this.aMap = this.getMap();
		this.aMap.setOnInfoWindowClickListener(
				new AMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(final Marker marker) {
						String identifier = Cocos2dxAMapView.this.getIdentifierByMarker(marker);
						if (identifier != null) {
							// The click is passed on through the GL surface view's event queue
							// rather than called directly from the map's listener; taps on markers
							// with no identifier are ignored.
							Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
								@Override
								public void run() {
									Cocos2dxMapViewHelper._onAnnotationClickEvent(Cocos2dxAMapView.this.mViewTag, identifier);
								}
							});
						}
					}
				});
		this.aMap.setOnMapClickListener(
				new AMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng latlng) {
						// A tap on the map itself closes any open info window of every stored
						// marker.
						Cocos2dxAMapView.this.hideInfoWindow();
					}
				});

		UiSettings settings = this.aMap.getUiSettings();
		settings.setMyLocationButtonEnabled(true);
		// The compass indicator should always be displayed
		settings.setCompassEnabled(true);

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.strokeColor(Color.DKGRAY);
		this.aMap.setMyLocationStyle(myLocationStyle);

		// Replaces the map's own location provider, so the my-location dot only moves when the
		// listener above forwards a fix.
		this.aMap.setLocationSource(
				new LocationSource() {
					@Override
					public void activate(LocationSource.OnLocationChangedListener keepSource) {
						Cocos2dxAMapView.this.aMapLocationChangedListener = keepSource;
					}

					@Override
					public void deactivate() {
						Cocos2dxAMapView.this.aMapLocationChangedListener = null;
					}
				});

		Context context = this.getContext();
		// Location updates arrive only when the hosting context implements
		// Cocos2dxMapLocationProvider; otherwise the map receives no fixes.
		if (context instanceof Cocos2dxMapLocationProvider) {
			Cocos2dxMapLocationProvider mlp = (Cocos2dxMapLocationProvider) context;
			mlp.addMapLocationChangedListener(this.mapLocationChangedListener);
		}
	}

	/**
	 * The listener is removed before onDestroy so no further fixes reach the destroyed map.
	 */
	public void destroy() {
		Context context = this.getContext();
		if (context instanceof Cocos2dxMapLocationProvider) {
			Cocos2dxMapLocationProvider mlp = (Cocos2dxMapLocationProvider) context;
			mlp.removeMapLocationChangedListener(this.mapLocationChangedListener);
		}

		this.onDestroy();
	}

	private void hideInfoWindow() {
		synchronized (this.markerMap) {
			// Keys are copied to an array before iterating.
			String[] keys = this.markerMap.keySet().toArray(new String[]{});
			for (String key : keys) {
				Marker val = this.markerMap.get(key);
				if (val.isInfoWindowShown()) {
					val.hideInfoWindow();
				}
			}
		}
	}

	/**
	 * Returns the camera centre and a span derived from the zoom, limited to the keys in dataKey;
	 * null or empty dataKey returns all four values, and unknown keys are skipped.
	 */
	private Map<String, String> getPositionDataMap(ArrayList<String> dataKey) {
		Map<String, String> dataMap = null;

		Map<String, String> positionMap = new HashMap<String, String>();
		CameraPosition centerPosition = this.aMap.getCameraPosition();
		// No camera position yields null, which the getters then pass to encodeValueString.
		if (centerPosition == null) {
			return null;
		}

		double latitude = centerPosition.target.latitude;
		double longitude = centerPosition.target.longitude;
		// The span is converted from the zoom level and used for both axes, so latitudeDelta
		// always equals longitudeDelta here.
		double latitudeDelta = Cocos2dxMapUtils.convMapZoomLevelAtoS(centerPosition.zoom);
		double longitudeDelta = latitudeDelta;
		positionMap.put("latitude", String.valueOf(latitude));
		positionMap.put("longitude", String.valueOf(longitude));
		positionMap.put("latitudeDelta", String.valueOf(latitudeDelta));
		positionMap.put("longitudeDelta", String.valueOf(longitudeDelta));

		if (null == dataKey || dataKey.isEmpty()) {
			dataMap = positionMap;
		} else {
			dataMap = new HashMap<String, String>();
			for (String key : dataKey) {
				String value = positionMap.get(key);
				if (null != value) {
					dataMap.put(key, value);
				}
			}
		}

		return dataMap;
	}

	public double getSettings_ContentScaleFactor() {
		synchronized (this.settingsMap) {
			return Cocos2dxMapUtils.toDoubleFromString(
					this.settingsMap.get("contentScaleFactor"),
					2.0);
		}
	}

	public String getSettings() {
		return Cocos2dxMapUtils.encodeValueString(this.settingsMap);
	}

	/**
	 * Replaces all settings at once; a null string leaves the current settings unchanged.
	 */
	public void setSettings(String settings) {
		if (settings != null) {
			synchronized (this.settingsMap) {
				this.settingsMap.clear();
				this.settingsMap.putAll(Cocos2dxMapUtils.pickupValueMap(settings));
			}
		}
	}

	public String getCenterCoordinate() {
		ArrayList<String> dataKey = new ArrayList<String>();
		dataKey.add("latitude");
		dataKey.add("longitude");
		Map<String, String> dataMap = this.getPositionDataMap(dataKey);
		return Cocos2dxMapUtils.encodeValueString(dataMap);
	}

	public void setCenterCoordinate(String centerCoordinate) {
		if (centerCoordinate != null) {
			Map<String, String> map = Cocos2dxMapUtils.pickupValueMap(centerCoordinate);
			double latitude = Cocos2dxMapUtils.toDoubleFromString(map.get("latitude"), -1.0);
			double longitude = Cocos2dxMapUtils.toDoubleFromString(map.get("longitude"), -1.0);

			// Negative or missing coordinates leave the camera where it is.
			if (latitude < 0.0 || longitude < 0.0) {
				return;
			}

			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(
					new LatLng(latitude, longitude));
			this.aMap.moveCamera(cameraUpdate);
		}
	}

	public String getRegion() {
		ArrayList<String> dataKey = new ArrayList<String>();
		dataKey.add("latitude");
		dataKey.add("longitude");
		dataKey.add("latitudeDelta");
		dataKey.add("longitudeDelta");
		Map<String, String> dataMap = this.getPositionDataMap(dataKey);
		return Cocos2dxMapUtils.encodeValueString(dataMap);
	}

	public void setRegion(String region) {
		if (region != null) {
			Map<String, String> map = Cocos2dxMapUtils.pickupValueMap(region);
			double latitude = Cocos2dxMapUtils.toDoubleFromString(map.get("latitude"), -1.0);
			double longitude = Cocos2dxMapUtils.toDoubleFromString(map.get("longitude"), -1.0);
			double latitudeDelta = Cocos2dxMapUtils.toDoubleFromString(map.get("latitudeDelta"), -1.0);
			double longitudeDelta = Cocos2dxMapUtils.toDoubleFromString(map.get("longitudeDelta"), -1.0);
			// An explicit Android zoom level may be given alongside the span and takes precedence
			// over it.
			double zoomLevelAndroid = Cocos2dxMapUtils.toDoubleFromString(map.get("zoomLevelAndroid"), -1.0);

			if (latitude < 0.0 || longitude < 0.0) {
				return;
			}

			float zoomLevel = Cocos2dxMapUtils.convMapZoomLevelSToA(latitudeDelta, longitudeDelta);
			// For example, zoomLevelAndroid 15 moves to zoom 15 whatever the deltas are; 0 or a
			// missing value keeps the zoom converted from the span.
			if (zoomLevelAndroid > 0.0) {
				zoomLevel = (float) zoomLevelAndroid;
			}

			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
					new LatLng(latitude, longitude),
					zoomLevel);
			this.aMap.moveCamera(cameraUpdate);
		}
	}

	public String getSpan() {
		ArrayList<String> dataKey = new ArrayList<String>();
		dataKey.add("latitudeDelta");
		dataKey.add("longitudeDelta");
		Map<String, String> dataMap = this.getPositionDataMap(dataKey);
		return Cocos2dxMapUtils.encodeValueString(dataMap);
	}

	public void setSpan(String span) {
		if (span != null) {
			Map<String, String> map = Cocos2dxMapUtils.pickupValueMap(span);
			// The current centre is merged in after the span, so any latitude or longitude in the
			// span string is overwritten and only the zoom changes.
			map.putAll(Cocos2dxMapUtils.pickupValueMap(this.getCenterCoordinate()));
			this.setRegion(Cocos2dxMapUtils.encodeValueString(map));
		}
	}

	/**
	 * Map type values are translated between the AMap constants and the cross-platform values in
	 * both directions.
	 */
	public int getMapType() {
		int mapType = this.aMap.getMapType();
		return Cocos2dxMapUtils.convMapTypeAToS(mapType);
	}

	public void setMapType(int mapType) {
		int aMapType = Cocos2dxMapUtils.convMapTypeSToA(mapType);
		this.aMap.setMapType(aMapType);
	}

	public boolean getShowsUserLocation() {
		return this.aMap.isMyLocationEnabled();
	}

	public void setShowsUserLocation(boolean show) {
		this.aMap.setMyLocationEnabled(show);
	}

	public int getUserTrackingMode() {
		return this.userTrackingMode;
	}

	/**
	 * Only stored; it takes effect on the next location fix handled by the listener.
	 */
	public void setUserTrackingMode(int userTrackingMode) {
		this.userTrackingMode = userTrackingMode;
	}

	public void addAnnotation(String identifier, String annotationInfo) {
		if (identifier == null || annotationInfo == null) {
			return;
		}
		synchronized (this.markerMap) {
			// An identifier already in use is ignored rather than replaced.
			if (this.markerMap.containsKey(identifier)) {
				return;
			}

			Map<String, String> map = Cocos2dxMapUtils.pickupValueMap(annotationInfo);
			if (map == null || map.isEmpty()) {
				return;
			}

			double latitude = Cocos2dxMapUtils.toDoubleFromString(map.get("latitude"), -1.0);
			double longitude = Cocos2dxMapUtils.toDoubleFromString(map.get("longitude"), -1.0);
			String title = map.get("title");
			String subtitle = map.get("subtitle");
			String imageFile = map.get("imageFile");
			double imageScaleFactor = Cocos2dxMapUtils.toDoubleFromString(map.get("imageScaleFactor"), 1.0);
			String imageLabel = map.get("imageLabel");
			String pinColor = map.get("pinColor");

			Marker marker = null;
			// An image file takes priority over pinColor; with neither given, no marker is created
			// and nothing is stored.
			if (imageFile != null) {
				try {
					Context context = this.getContext();
					// The image is read from the app's assets through a file descriptor; any
					// failure here is printed and leaves the annotation unadded.
					AssetFileDescriptor afd = context.getAssets().openFd(imageFile);
					if (afd != null) {
						Bitmap bitmap = BitmapFactory.decodeStream(afd.createInputStream());
						afd.close();
						if (bitmap != null) {
							// The image is scaled by imageScaleFactor times the content scale
							// factor, unless that comes to 1.0, and the label is drawn on it.
							imageScaleFactor *= this.getSettings_ContentScaleFactor();
							// For example, imageScaleFactor 0.5 with the default content scale
							// factor 2.0 gives 1.0 and the bitmap is used as is, while 1.0 with
							// 2.0 doubles it.
							if (imageScaleFactor != 1.0) {
								bitmap = Cocos2dxMapUtils.bitmapZoomByScale(
										bitmap,
										(float) imageScaleFactor,
										(float) imageScaleFactor);
							}
							if (imageLabel != null) {
								bitmap = Cocos2dxMapUtils.renderTextToBitmap(
										bitmap,
										imageLabel,
										this.getSettings_ContentScaleFactor());
							}
							// Anchoring at 0.5, 0.5 centres the image on the coordinate, and the
							// zIndex of 100 sets image markers above the pin markers, which set
							// none.
							marker = this.aMap.addMarker(
									new MarkerOptions()
											.position(new LatLng(latitude, longitude))
											.anchor(0.5f, 0.5f)
											.title(title)
											.snippet(subtitle)
											.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
											.draggable(false)
											.zIndex(100.0f));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (pinColor != null) {
				// marker hue in degrees
				float colorSn = BitmapDescriptorFactory.HUE_RED;
				// Colour names match case-insensitively; an unrecognised name keeps the red
				// default.
				if (pinColor.equalsIgnoreCase("BLUE")) {
					colorSn = BitmapDescriptorFactory.HUE_BLUE;
				} else if (pinColor.equalsIgnoreCase("GREEN")) {
					colorSn = BitmapDescriptorFactory.HUE_GREEN;
				} else if (pinColor.equalsIgnoreCase("RED")) {
					colorSn = BitmapDescriptorFactory.HUE_RED;
				} else if (pinColor.equalsIgnoreCase("ROSE")) {
					colorSn = BitmapDescriptorFactory.HUE_ROSE;
				} else if (pinColor.equalsIgnoreCase("ORANGE")) {
					colorSn = BitmapDescriptorFactory.HUE_ORANGE;
				} else if (pinColor.equalsIgnoreCase("YELLOW")) {
					colorSn = BitmapDescriptorFactory.HUE_YELLOW;
				}
				marker = this.aMap.addMarker(
						new MarkerOptions()
								.position(new LatLng(latitude, longitude))
								.title(title)
								.snippet(subtitle)
								.icon(BitmapDescriptorFactory.defaultMarker(colorSn))
								.draggable(false));
			}

			if (marker != null) {
				this.markerMap.put(identifier, marker);
			}
		}
	}

	public void removeAnnotation(String identifier) {
		if (identifier != null) {
			synchronized (this.markerMap) {
				Marker marker = this.markerMap.get(identifier);
				if (marker != null) {
					// The entry is removed before the marker is destroyed so lookups never return
					// a destroyed marker.
					this.markerMap.remove(identifier);
					marker.hideInfoWindow();
					marker.destroy();
				}
			}
		}
	}

	public void clearAnnotations() {
		synchronized (this.markerMap) {
			// Every marker's info window is hidden and the marker destroyed before the map is
			// emptied.
			String[] keys = this.markerMap.keySet().toArray(new String[]{});
			for (String key : keys) {
				Marker val = this.markerMap.get(key);
				val.hideInfoWindow();
				val.destroy();
			}
			this.markerMap.clear();
		}
	}

	/**
	 * Finds the identifier by a linear scan of markerMap, returning the first match or null for a
	 * null or unknown marker.
	 */
	String getIdentifierByMarker(Marker marker) {
		String ret = null;
		if (marker != null) {
			synchronized (this.markerMap) {
				Iterator<String> idIt = this.markerMap.keySet().iterator();
				while (idIt.hasNext()) {
					final String aid = idIt.next();
					final Marker amarker = this.markerMap.get(aid);
					if (marker.equals(amarker)) {
						ret = aid;
						break;
					}
				}
			}
		}
		return ret;
	}

	// segments are ordered r, g, b, a
	private int getColorIntValueFromStringSegments(List<String> colorValueList) {
		int ret = 0;
		// Each segment that can't be read falls back to 255, and fewer than four segments give
		// opaque white; for example, segments 0, 0, 255, 128 give Color.argb(128, 0, 0, 255), a
		// half-transparent blue.
		if (colorValueList != null && colorValueList.size() >= 4) {
			final int r = Cocos2dxMapUtils.toIntFromString(colorValueList.get(0), 255);
			final int g = Cocos2dxMapUtils.toIntFromString(colorValueList.get(1), 255);
			final int b = Cocos2dxMapUtils.toIntFromString(colorValueList.get(2), 255);
			final int a = Cocos2dxMapUtils.toIntFromString(colorValueList.get(3), 255);
			ret = Color.argb(a, r, g, b);
		} else {
			ret = Color.argb(255, 255, 255, 255);
		}
		return ret;
	}

	public void addOverlay(String identifier, String overlayInfo) {
		if (identifier == null || overlayInfo == null) {
			return;
		}
		final Map<String, String> map = Cocos2dxMapUtils.pickupValueMap(overlayInfo);
		if (map == null || map.isEmpty()) {
			return;
		}
		// Overlay info with no "style" key adds nothing.
		final String style = map.get("style");

		if ("CIRCLE".equalsIgnoreCase(style)) {
			synchronized (this.overlayMap) {
				// As with annotations, an existing identifier is kept and the new overlay is
				// ignored.
				if (this.overlayMap.containsKey(identifier)) {
					return;
				}
				final double radius = Cocos2dxMapUtils.toDoubleFromString(map.get("radius"), -1.0);
				double latitude = -1.0;
				double longitude = -1.0;
				final List<String> coordinateList =
						Cocos2dxMapUtils.pickupValueList(map.get("coordinate"));
				// The first two coordinate entries are latitude and longitude; extra entries are
				// ignored, and fewer than two leave the -1.0 values that are rejected below.
				if (coordinateList.size() >= 2) {
					latitude = Cocos2dxMapUtils.toDoubleFromString(coordinateList.get(0), -1.0);
					longitude = Cocos2dxMapUtils.toDoubleFromString(coordinateList.get(1), -1.0);
				}
				// A missing radius falls back to -1.0 and is rejected along with negative
				// coordinates.
				if (radius < 0.0 || latitude < 0.0 || longitude < 0.0) {
					return;
				}

				final List<String> fillColorList =
						Cocos2dxMapUtils.pickupValueList(map.get("fillColor"));
				final int fillColor = this.getColorIntValueFromStringSegments(fillColorList);

				final List<String> strokeColorList =
						Cocos2dxMapUtils.pickupValueList(map.get("strokeColor"));
				final int strokeColor = this.getColorIntValueFromStringSegments(strokeColorList);

				// Stroke width defaults to 10 when lineWidth is absent.
				final int lineWidth = Cocos2dxMapUtils.toIntFromString(map.get("lineWidth"), 10);

				Circle circle = null;
				try {
					circle = this.aMap.addCircle(
							new CircleOptions()
									.center(new LatLng(latitude, longitude))
									.radius(radius)
									.strokeColor(strokeColor)
									.fillColor(fillColor)
									.strokeWidth(lineWidth));
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (circle != null) {
					this.overlayMap.put(identifier, circle);
				}
			}

		} else if ("POLYLINE".equalsIgnoreCase(style)) {
			synchronized (this.overlayMap) {
				if (this.overlayMap.containsKey(identifier)) {
					return;
				}
				final List<String> coordinatesList =
						Cocos2dxMapUtils.pickupValueList(map.get("coordinates"));
				final ArrayList<LatLng> coordList = new ArrayList<LatLng>();
				// Coordinates come as flat latitude, longitude pairs; a trailing odd value is
				// dropped, so five values give two points.
				final int pointNum = coordinatesList.size() / 2;
				if (pointNum >= 2) {
					for (int i = 0; i < pointNum; i++) {
						final double latitude =
								Cocos2dxMapUtils.toDoubleFromString(coordinatesList.get(i*2+0), 0.0);
						final double longitude =
								Cocos2dxMapUtils.toDoubleFromString(coordinatesList.get(i*2+1), 0.0);
						final LatLng coord = new LatLng(latitude, longitude);
						coordList.add(coord);
					}
				}
				if (coordList.size() >= 2) {
					final int lineWidth = Cocos2dxMapUtils.toIntFromString(map.get("lineWidth"), 10);
					// Any lineDashPattern value, whatever its content, just switches on a dotted
					// line.
					final boolean dottedLine = (map.get("lineDashPattern") != null);
					final List<String> strokeColorList =
							Cocos2dxMapUtils.pickupValueList(map.get("strokeColor"));
					final int strokeColor = this.getColorIntValueFromStringSegments(strokeColorList);

					Polyline polyline = null;
					try {
						polyline = this.aMap.addPolyline(
								new PolylineOptions()
										.addAll(coordList)
										.width(lineWidth)
										.color(strokeColor));
						if (dottedLine) {
							polyline.setDottedLine(dottedLine);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (polyline != null) {
						this.overlayMap.put(identifier, polyline);
					}
				}
			}
		}
	}

	public void removeOverlay(String identifier) {
		if (identifier != null) {
			synchronized (this.overlayMap) {
				Object overlay = this.overlayMap.get(identifier);
				if (overlay != null) {
					this.overlayMap.remove(identifier);
					// Removal is done per type because the stored values are held as Object.
					if (overlay instanceof Polyline) {
						((Polyline) overlay).remove();
					} else if (overlay instanceof Circle) {
						((Circle) overlay).remove();
					}
				}
			}
		}
	}

	public void clearOverlays() {
		synchronized (this.overlayMap) {
			// Keys are copied first, then every overlay is removed from the map and the table is
			// emptied in one step.
			String[] keys = this.overlayMap.keySet().toArray(new String[]{});
			for (String key : keys) {
				Object overlay = this.overlayMap.get(key);
				if (overlay instanceof Polyline) {
					((Polyline) overlay).remove();
				} else if (overlay instanceof Circle) {
					((Circle) overlay).remove();
				}
			}
			this.overlayMap.clear();
		}
	}

	/**
	 * Same linear scan as getIdentifierByMarker, over the overlay table.
	 */
	String getIdentifierByOverlay(Object overlay) {
		String ret = null;
		if (overlay != null) {
			synchronized (this.overlayMap) {
				Iterator<String> idIt = this.overlayMap.keySet().iterator();
				while (idIt.hasNext()) {
					final String aid = idIt.next();
					final Object aoverlay = this.overlayMap.get(aid);
					if (overlay.equals(aoverlay)) {
						ret = aid;
						break;
					}
				}
			}
		}
		return ret;
	}

	public void setMapViewRect(int cx, int cy, int cw, int ch) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// The margins place the view's top-left corner at cx, cy within the parent, and the
		// explicit width and height override the WRAP_CONTENT values given to the constructor.
		layoutParams.leftMargin = cx;
		layoutParams.topMargin = cy;
		layoutParams.width = cw;
		layoutParams.height = ch;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		this.setLayoutParams(layoutParams);
	}

}
