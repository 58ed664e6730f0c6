/*
 * Stand-in for AMap search's GeocodeSearch (AMap's search servers can't be reached here):
 * getFromLocationAsyn looks the point up with Android's Geocoder off the main thread and answers
 * onRegeocodeSearched on the main thread: code 1000 with the address lines joined with ", " as
 * the format address, or another code when the lookup finds nothing or fails.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class GeocodeSearch {
    private static final int CODE_OK = 1000;
    private static final int CODE_NOT_FOUND = 1901;
    private static final int CODE_FAILED = 1900;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Geocoder mGeocoder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener mListener;

    public GeocodeSearch(Context context) {
        mGeocoder = new Geocoder(context);
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        mListener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RegeocodeAddress address = null;
                int code = CODE_FAILED;
                try {
                    List<Address> found = mGeocoder.getFromLocation(
                            query.getPoint().getLatitude(), query.getPoint().getLongitude(), 1);
                    code = CODE_NOT_FOUND;
                    if (found != null && !found.isEmpty()) {
                        StringBuilder lines = new StringBuilder();
                        for (int i = 0; i <= found.get(0).getMaxAddressLineIndex(); i++) {
                            lines.append(i > 0 ? ", " : "").append(found.get(0).getAddressLine(i));
                        }
                        address = new RegeocodeAddress(lines.toString());
                        code = CODE_OK;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final RegeocodeResult result = new RegeocodeResult(query, address);
                final int rCode = code;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onRegeocodeSearched(result, rCode);
                        }
                    }
                });
            }
        }, "GeocodeSearch").start();
    }
}
