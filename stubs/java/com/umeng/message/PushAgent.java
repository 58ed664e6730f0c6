/*
 * Stand-in for Umeng push's PushAgent (no served package fits these calls). enable() registers on
 * a background thread: a moment later a fresh random registration id is kept in the app's
 * preferences (UmengRegistrar). deliverMessage hands a message to the registered handler, as the
 * push server would, unless it arrives within the no-disturb hours.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

import java.util.Calendar;

public class PushAgent {
    private static final String TAG = "PushAgent";
    private static final long REGISTRATION_DELAY_MS = 1000;
    private static PushAgent sInstance;

    private final Context mContext;
    private boolean mDebugMode = true;
    private int mNoDisturbStart = 0;
    private int mNoDisturbEnd = 0;
    private UmengMessageHandler mMessageHandler = new UmengMessageHandler();

    private PushAgent(Context context) {
        mContext = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new PushAgent(app);
        }
        return sInstance;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public void onAppStart() {
        Log.i(TAG, "app start: " + mContext.getPackageName());
    }

    public void enable() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(REGISTRATION_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                UmengRegistrar.register(mContext);
                Log.i(TAG, "registered: " + UmengRegistrar.getRegistrationId(mContext));
            }
        }, "PushAgent.enable").start();
    }

    /** Equal start and end turn the no-disturb hours off. */
    public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
        mNoDisturbStart = startHour * 60 + startMinute;
        mNoDisturbEnd = endHour * 60 + endMinute;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    /** Delivers a message as the push server would. */
    public void deliverMessage(UMessage msg) {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        boolean quiet = mNoDisturbStart < mNoDisturbEnd
                ? minute >= mNoDisturbStart && minute < mNoDisturbEnd
                : mNoDisturbStart > mNoDisturbEnd && (minute >= mNoDisturbStart || minute < mNoDisturbEnd);
        if (mDebugMode) {
            Log.d(TAG, "message: " + msg.text + (quiet ? " (no-disturb hours)" : ""));
        }
        if (!quiet) {
            mMessageHandler.dealWithNotificationMessage(mContext, msg);
        }
    }
}
