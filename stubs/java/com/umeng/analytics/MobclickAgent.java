/*
 * Stand-in for Umeng analytics' MobclickAgent: Umeng's servers can't be reached here, so each
 * session start and end is written to the log, under the channel set through AnalyticsConfig.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.i(TAG, "session start: " + context.getClass().getName() + " channel=" + AnalyticsConfig.sChannel);
    }

    public static void onPause(Context context) {
        Log.i(TAG, "session end: " + context.getClass().getName() + " channel=" + AnalyticsConfig.sChannel);
    }
}
