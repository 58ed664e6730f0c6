/*
 * Part of the stand-in for the cocos2d-x engine's native side (stubs/native/engine.c): hands the
 * calls that the stand-in received to tests and the start, and sets the reply of
 * GetBongCtrlActionDesc, which the engine's scripts would choose.
 */
package org.cocos2dx.lib;

public class EngineRecord {
    static {
        System.loadLibrary("ffmpeg");
    }

    /** The calls received since the last take, oldest first, each as "Name(arg, arg, ...)". */
    public static native String[] takeCalls();

    /** The reply of every later GetBongCtrlActionDesc call; null answers null. */
    public static native void setBongCtrlActionDesc(String reply);
}
