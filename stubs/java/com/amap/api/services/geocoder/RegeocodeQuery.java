/*
 * Stand-in for AMap search's reverse geocoding query: the point, the search radius in metres and
 * the coordinate type.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint mPoint;

    /**
     * Radius and type are dropped here; AMap's query keeps both.
     */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        mPoint = point;
    }

    public LatLonPoint getPoint() {
        return mPoint;
    }
}
