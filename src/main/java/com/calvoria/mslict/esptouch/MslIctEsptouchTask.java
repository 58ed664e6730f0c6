/*
 * Runs an ESPTouch Wi-Fi provisioning task from a parameter map and forwards each reported device
 * to native code through mslict.jni_EsptouchResultAddedCB on the UI thread. StartConfigTask builds
 * the inner TestEsptouchTask with the shared listener and keeps it so that CancelConfigTask can
 * interrupt it later. That inner task returns an empty list at once and reports through a
 * background thread. As a result, _configResult holds no devices, and results arrive only through
 * the listener.
 */
package com.calvoria.mslict.esptouch;

import android.content.Context;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.calvoria.mslict.mslict;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MslIctEsptouchTask {
    List<IEsptouchResult> _configResult;
    EsptouchTask _esptouchTask;
    mslict _mslictInst;

    public MslIctEsptouchTask(mslict inst) {
        _mslictInst = inst;
    }

    /**
     * Expects String values under ssid, bssid and pwd, and Integer values under isHidden and
     * taskResultCount; a value of another type fails the cast. Returns -1 when ssid or bssid is
     * missing. isHidden defaults to 0 (not hidden) and taskResultCount defaults to 1.
     */
    public int StartConfigTask(HashMap params) {

        String ssid = (String)params.get("ssid");
        String bssid = (String)params.get("bssid");
        String pwd = (String)params.get("pwd");
        Integer isHidden = (Integer)params.get("isHidden");
        Integer taskResultCount = (Integer)params.get("taskResultCount");
        if (ssid == null || bssid == null)
        {
            return -1;
        }
        if (isHidden == null) isHidden = 0;
        if (taskResultCount == null) taskResultCount = 1;

        TestEsptouchTask testEsptouchTask = new TestEsptouchTask(ssid, bssid, pwd, isHidden != 0, _mslictInst);
        testEsptouchTask.setEsptouchListener(_esptouchListener);
        List<IEsptouchResult> configResult = testEsptouchTask.executeForResults(taskResultCount);
        _esptouchTask = testEsptouchTask;
        _configResult = configResult;

        return 0;
    }

    private IEsptouchListener _esptouchListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            // Results come from a worker thread, so the native call is posted to the UI thread. A
            // null address is sent as an empty string; otherwise InetAddress.toString gives the
            // "host/address" form.
            _mslictInst.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    InetAddress addr = result.getInetAddress();
                    String addrstr = "";
                    if (addr != null) {
                        addrstr = addr.toString();
                    }
                    mslict.jni_EsptouchResultAddedCB(addrstr, result.getBssid());
                }
            });
        }
    };

    /**
     * Returns -1 when no task was started or it was already cancelled, so a second call in a row
     * also returns -1.
     */
    public int CancelConfigTask() {
        if (_esptouchTask == null) return -1;
        _esptouchTask.interrupt();
        _esptouchTask = null;
        return 0;
    }

    class TestEsptouchTask extends EsptouchTask {
        IEsptouchListener _esptouchListener;
        Thread _thread;

        public TestEsptouchTask(String apSsid, String apBssid, String apPassword,
                                boolean isSsidHiden, Context context) {
            super(apSsid, apBssid, apPassword, isSsidHiden, context);
        }

        /**
         * Keeps the listener in this class instead of passing it to the base task, so only the
         * thread started below invokes it.
         */
        @Override
        public void setEsptouchListener(IEsptouchListener esptouchListener) {
            _esptouchListener = esptouchListener;
        }

        @Override
        public void interrupt() {
            // Stops the base task and also wakes the background thread, whose sleep then ends with
            // InterruptedException and no result.
            super.interrupt();
            if (_thread != null) {
                _thread.interrupt();
            }
        }

        /**
         * Ignores expectTaskResultCount. It starts a thread that waits 5 seconds and then reports
         * one successful result with bssid "bssid" and no address, and it returns an empty list
         * straight away.
         */
        @Override
        public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
            _thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                        IEsptouchResult ret = new IEsptouchResult() {
                            @Override
                            public boolean isSuc() {
                                return true;
                            }

                            @Override
                            public String getBssid() {
                                return "bssid";
                            }

                            @Override
                            public boolean isCancelled() {
                                return false;
                            }

                            @Override
                            public InetAddress getInetAddress() {
                                return null;
                            }
                        };
                        _esptouchListener.onEsptouchResultAdded(ret);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            _thread.start();

            return new ArrayList<IEsptouchResult>();
        }
    }

}
