/*
 * Plain stand-in for Espressif EspTouch's provisioning task, which broadcasts Wi-Fi credentials to
 * a device: no device answers here, so a run finds none. The project's own TestEsptouchTask
 * overrides setEsptouchListener, executeForResults and interrupt.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EsptouchTask {
    private IEsptouchListener mListener;
    private volatile boolean mInterrupted = false;

    /**
     * Ignores all arguments, unlike EspTouch, which broadcasts them.
     */
    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
    }

    public void setEsptouchListener(IEsptouchListener esptouchListener) {
        mListener = esptouchListener;
    }

    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        return new ArrayList<IEsptouchResult>();
    }

    public void interrupt() {
        mInterrupted = true;
    }
}
