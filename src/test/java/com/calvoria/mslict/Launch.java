/*
 * Runs the launcher activity's full lifecycle under Robolectric and prints what happened rather
 * than asserting it: the files copied, the service started and then stopped, and the calls the
 * engine recorded.
 */
package com.calvoria.mslict;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.cocos2dx.lib.EngineRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the launcher activity under Robolectric (create, start, resume, visible, then
 * pause and destroy) and prints what it did. Not a test: run it with
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        ActivityController<com.calvoria.mfresh.mslict> controller =
                Robolectric.buildActivity(com.calvoria.mfresh.mslict.class).create().start().resume().visible();
        com.calvoria.mfresh.mslict activity = controller.get();
        // Idling the main looper runs the work the activity posted while starting, before anything
        // is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started: " + activity.getComponentName().flattenToShortString());
        System.out.println("modules copied to " + activity.getFilesDir() + ": " + Arrays.toString(activity.getFilesDir().list()));
        // If no service was started, this is null and the next line throws.
        Intent service = shadowOf(activity).getNextStartedService();
        System.out.println("service started: " + service.getComponent().getClassName());
        controller.pause().stop().destroy();
        System.out.println("service stopped: " + shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // The pause gives calls made from other threads time to be recorded before they are taken
        // and printed.
        Thread.sleep(500);
        System.out.println("the engine received:");
        for (String call : EngineRecord.takeCalls()) {
            System.out.println("  " + call);
        }
    }
}
