/*
 * Stand-in for Umeng push's click tracking: Umeng's servers can't be reached here, so each
 * tracked click is written to the log.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {
    private static final String TAG = "UTrack";
    private final Context mContext;

    private UTrack(Context context) {
        mContext = context;
    }

    public static UTrack getInstance(Context context) {
        return new UTrack(context);
    }

    public void trackMsgClick(UMessage msg) {
        Log.i(TAG, "msg click: " + msg.text + " in " + mContext.getPackageName());
    }
}
