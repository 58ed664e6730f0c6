/*
 * Stand-in for AMap's location: an Android Location with AMap's error code, 0 for a fix.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final int mErrorCode;

    AMapLocation(Location location, int errorCode) {
        super(location);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
