/*
 * Stand-in for the cocos2d-x engine's surface view. It has no renderer (a real GLSurfaceView's EGL
 * thread can't run here): queued events run in order on one background thread, which stands in
 * for the engine's GL thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    /**
     * Unlike GLSurfaceView's per-view thread, all views share one.
     */
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });
    private static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        mCocos2dxGLSurfaceView = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return mCocos2dxGLSurfaceView;
    }

    @Override
    public void queueEvent(Runnable r) {
        sGLThread.execute(r);
    }
}
