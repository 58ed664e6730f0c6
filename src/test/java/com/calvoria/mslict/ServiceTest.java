/*
 * Tests MslIctService through its binder. Before each test, the service is created and its onBind
 * binder is given to Robolectric as the answer to any bindService for MslIctService. Every media
 * source also reports a 500 ms duration. The ajax test checks that each entry of a JSON array is
 * posted with its params as the body. The sound test plays a file for a number of loops, with -1
 * for endless, and stops it.
 */
package com.calvoria.mslict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class ServiceTest extends AppTestBase {
    private MslIctService service;
    private IBinder binder;

    /** The system binds the app's service to whoever asks. */
    @Before
    public void bindService() {
        service = Robolectric.buildService(MslIctService.class).create().get();
        binder = service.onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MslIctService.class), binder);
        // MediaInfo(500, 0): each source lasts 500 ms with no preparation delay, so 600 ms of
        // idling covers exactly one loop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @Test
    public void ajaxCallsArePostedAsJsonThroughTheService() throws Exception {
        serve(Map.of("/api/device", "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8)));
        startApp();
        // 0 only means the batch was accepted; the posts happen later, hence the await.
        assertEquals(0, mslict.doHttpAjaxCallInService("[{\"url\":\"http://127.0.0.1/api/device\",\"params\":{\"power\":\"on\"}},"
                + "{\"url\":\"http://127.0.0.1/api/device\",\"params\":{\"speed\":3}}]"));
        await("both posts", () -> requests.stream().filter(r -> r.startsWith("POST")).count() == 2);
        assertTrue(requests.contains("POST /api/device {\"power\":\"on\"}"));
        assertTrue(requests.contains("POST /api/device {\"speed\":3}"));
    }

    @Test
    public void backgroundSoundPlaysItsLoopsAndStops() throws Exception {
        startApp();
        // The service's own player is read by reflection so its shadow state can be checked.
        MediaPlayer player = ReflectionHelpers.getField(service, "mPlayer");
        mslict.playBackgroundSound("background.wav", 2);
        idleMain();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the first loop ends
        // After the first 500 ms loop, the player starts again for the second of two loops.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the second loop ends
        // 1200 ms in, both loops have ended and the player is stopped.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());

        mslict.playBackgroundSound("background.wav", -1);
        idleMain();
        // A count of -1 sets the player looping instead of counting loops.
        assertTrue(player.isLooping());
        mslict.stopPlayBackgroundSound();
        idleMain();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        // Called on the binder directly; an asset that does not exist gives -1.
        assertEquals(-1, ((MslIctService.SoundServiceIntf) binder).playBackgroundSound("missing.wav", 1));
    }
}
