/*
 * Stand-in for AMap's location client (AMap's location servers can't be reached here): it takes
 * fixes from Android's network location provider at the option's interval and reports each with
 * error code 0. A disabled provider is reported once with a non-zero code, and its fixes arrive once
 * it is switched on; a missing provider or a refused permission is reported once, and the client
 * does not start.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class AMapLocationClient {
    /** The codes that AMap gives for a missing permission and for no usable provider. */
    private static final int ERROR_NO_PERMISSION = 12;
    private static final int ERROR_NO_PROVIDER = 13;

    private final LocationManager mLocationManager;
    private AMapLocationListener mListener;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private boolean mStarted = false;

    private final LocationListener mProviderListener = location -> report(location, 0);

    public AMapLocationClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void startLocation() {
        try {
            if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                report(new Location(LocationManager.NETWORK_PROVIDER), ERROR_NO_PROVIDER);
            }
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    mOption.getInterval(), 0, mProviderListener, Looper.getMainLooper());
            mStarted = true;
        } catch (SecurityException e) {
            report(new Location(LocationManager.NETWORK_PROVIDER), ERROR_NO_PERMISSION);
        } catch (IllegalArgumentException e) {
            report(new Location(LocationManager.NETWORK_PROVIDER), ERROR_NO_PROVIDER);
        }
    }

    public void stopLocation() {
        mLocationManager.removeUpdates(mProviderListener);
        mStarted = false;
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }

    public boolean isStarted() {
        return mStarted;
    }

    private void report(Location location, int errorCode) {
        if (mListener != null) {
            mListener.onLocationChanged(new AMapLocation(location, errorCode));
        }
    }
}
