/*
 * Runs one launch and shutdown of the app. It checks that the engine receives the files,
 * application and cache paths, each with a trailing slash, and that three module files are copied
 * into the files directory. It also checks that the service and session logging start with the
 * activity and stop when it is destroyed.
 */
package com.calvoria.mslict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AppStartTest extends AppTestBase {
    @Test
    public void startHandsOverPathsCopiesModulesStartsServiceAndDestroyStopsIt() throws Exception {
        startApp();
        assertEquals("SetDocPath(" + activity.getFilesDir() + "/)", awaitCall("SetDocPath"));
        assertEquals("SetAppPath(" + activity.getApplicationInfo().sourceDir + "/)", awaitCall("SetAppPath"));
        assertEquals("SetCachePath(" + activity.getCacheDir() + "/)", awaitCall("SetCachePath"));
        // A length above zero shows that each file exists and has content, since File.length() is
        // 0 for a missing file.
        for (String module : new String[] {"joy3.lsm.jit", "conf.lsm.jit", "ict.db3"}) {
            assertTrue(module, new File(activity.getFilesDir(), module).length() > 0);
        }
        assertEquals(MslIctService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(0).msg.startsWith("session start"));

        stopApp();
        assertEquals(MslIctService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(1).msg.startsWith("session end"));
    }
}
