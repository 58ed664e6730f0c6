/*
 * Plain stand-in for MXChip EasyLink, which sends Wi-Fi credentials to a device: no device answers
 * here. It holds what it was asked to send while it runs.
 */
package com.mxchip.easylink;

import android.content.Context;

public class EasyLinkAPI {
    private String mSsid;
    private String mPassword;
    private FTCListener mListener;

    public EasyLinkAPI(Context context) {
    }

    public void startEasyLink_FTC(Context context, String ssid, String password, FTCListener listener) {
        mSsid = ssid;
        mPassword = password;
        mListener = listener;
    }

    public void stopEasyLink() {
        mSsid = null;
        mPassword = null;
        mListener = null;
    }
}
