/*
 * Starts and stops one EasyLink FTC Wi-Fi provisioning session. It passes the SSID and password to
 * the library and only logs the device address and JSON that it reports back.
 */
package com.calvoria.mslict;

import android.content.Context;
import android.util.Log;

import com.mxchip.easylink.EasyLinkAPI;
import com.mxchip.easylink.FTCListener;

public class OpenDevCfg {
    private Context _context;

    public OpenDevCfg(Context context) {
        this._context = context;
    }

    private EasyLinkAPI _elapi;
    /**
     * Returns "EIE" while a session is already open, and null once a new session has started.
     */
    public String SetWifiODCfg_MFRESH_M8088(String wifissid, String wifipassword) {
        if (_elapi != null) {
            return "EIE";
        }
        _elapi = new EasyLinkAPI(_context);
        _elapi.startEasyLink_FTC(_context, wifissid, wifipassword, new FTCListener() {
            @Override
            public void onFTCfinished(String IpAddr, String JSON)
            {
                Log.d("FTCEnd", "ip="+IpAddr+",jsonString="+JSON);
            }

            @Override
            public void isSmallMTU(int i)
            {
                Log.d("isSmallMTU", String.valueOf(i));
            }
        });

        return null;
    }

    /**
     * reqsn is never read; clearing _elapi lets the next SetWifiODCfg_MFRESH_M8088 call start a
     * new session.
     */
    public String StopWifiODCfg_MFRESH_M8088(int reqsn) {
        if (_elapi != null) {
            _elapi.stopEasyLink();
            _elapi = null;
        }
        return null;
    }
}
