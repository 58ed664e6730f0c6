/*
 * Checks the push path. The device token is empty until registration stores one, and the engine
 * then gets SetNotiTokenReady with it. Each delivered message becomes one notification; when the
 * UI mode is television, it also shows as a toast and is logged under UTrack. deliver hands the
 * message straight to PushAgent's handler, then runs the main looper so the toast and notification
 * are posted before the asserts.
 */
package com.calvoria.mslict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTestBase {
    @Test
    public void theDeviceTokenReachesTheEngineOnceRegistered() throws Exception {
        startApp();
        // Read right after startApp, before registration has stored an id.
        assertEquals("", mslict.getDeviceToken());
        String ready = awaitCall("SetNotiTokenReady");
        String token = mslict.getDeviceToken();
        // The length check only requires a token of at least 16 characters, not a fixed value.
        assertTrue(token, token.length() >= 16);
        assertEquals("SetNotiTokenReady(" + token + ")", ready);
    }

    private void deliver(String text) throws InterruptedException {
        UMessage message = new UMessage();
        message.text = text;
        PushAgent.getInstance(activity).deliverMessage(message);
        idleMain();
    }

    @Test
    public void onATelevisionAPushMessageAlsoShowsAsAToastAndIsTracked() throws Exception {
        // Set before startApp so the app sees television mode from the start.
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        startApp();
        deliver("Filter low");
        assertEquals("Filter low", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("UTrack").get(0).msg.contains("Filter low"));
        assertEquals(1, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }

    @Test
    public void elsewhereAPushMessageShowsNoToast() throws Exception {
        startApp();
        deliver("Filter low");
        // In the default UI mode, the message gives no toast but still one notification.
        assertFalse(ShadowToast.showedToast("Filter low"));
        assertEquals(1, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }
}
