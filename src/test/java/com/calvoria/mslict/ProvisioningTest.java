/*
 * Drives mslict's device provisioning: EspTouch configuration tasks, EasyLink through OpenDevCfg,
 * and wristband broadcasts that become HTTP posts. The EspTouch calls return -1 when nothing can
 * be cancelled or a required argument is missing, and 0 when a task starts or is cancelled. The
 * wristband test sets the action description through EngineRecord and clears it in finally, so
 * later tests see none.
 */
package com.calvoria.mslict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.EngineRecord;
import org.junit.Test;

public class ProvisioningTest extends AppTestBase {
    @Test
    public void espTouchReportsTheConfiguredDevice() throws Exception {
        startApp();
        // With no task running, cancel has nothing to stop.
        assertEquals(-1, mslict.EspTouchCancelConfigTask());
        HashMap<String, Object> args = new HashMap<>();
        args.put("bssid", "00:11:22:33:44:55");
        // A bssid alone is refused; ssid and pwd must also be present.
        assertEquals(-1, mslict.EspTouchStartConfigTask(args));
        args.put("ssid", "home");
        args.put("pwd", "secret");
        assertEquals(0, mslict.EspTouchStartConfigTask(args));
        assertEquals("EsptouchResultAddedCB(, bssid)", awaitCall("EsptouchResultAddedCB"));
        assertEquals(0, mslict.EspTouchCancelConfigTask());
        // After one cancel, a second finds no task.
        assertEquals(-1, mslict.EspTouchCancelConfigTask());
    }

    @Test
    public void easyLinkRunsOneConfigurationAtATime() {
        startApp();
        OpenDevCfg cfg = mslict.getOpenDevCfg();
        assertNull(cfg.SetWifiODCfg_MFRESH_M8088("home", "secret"));
        // A second start while one configuration runs returns "EIE" instead of null.
        assertEquals("EIE", cfg.SetWifiODCfg_MFRESH_M8088("home", "secret"));
        assertNull(cfg.StopWifiODCfg_MFRESH_M8088(1));
        // After the stop, a new configuration can start again.
        assertNull(cfg.SetWifiODCfg_MFRESH_M8088("office", "secret"));
        cfg.StopWifiODCfg_MFRESH_M8088(2);
    }

    private void wristbandSends(long time) {
        Intent message = new Intent().setClassName(activity, BongAppMsgReceiver.class.getName());
        message.putExtra("time", time);
        message.putExtra("action", "shake");
        activity.sendBroadcast(message);
        idleMain();
    }

    @Test
    public void wristbandMessagesBecomeActionsPostedOverHttp() throws Exception {
        serve(Map.of("/bong", "ok".getBytes()));
        startApp();
        // A JSON array of JSON-encoded strings, each with a url and params; the params object
        // becomes the POST body, as the request check below shows.
        EngineRecord.setBongCtrlActionDesc("[\"{\\\"url\\\":\\\"http://127.0.0.1/bong\\\",\\\"params\\\":{\\\"power\\\":\\\"on\\\"}}\"]");
        try {
            long time = System.currentTimeMillis();
            wristbandSends(time);
            String asked = awaitCall("GetBongCtrlActionDesc");
            assertTrue(asked, asked.contains("time, " + time) && asked.contains("action, shake"));
            assertTrue(requests.toString(), requests.contains("POST /bong {\"power\":\"on\"}"));

            wristbandSends(time + 500); // a repeat within a second is dropped
            assertTrue(callsWithin("GetBongCtrlActionDesc", 200).isEmpty());
            // 1500 ms after the first message is more than a second, so this one is handled again.
            wristbandSends(time + 1500);
            awaitCall("GetBongCtrlActionDesc");
        } finally {
            EngineRecord.setBongCtrlActionDesc(null);
        }
    }
}
