/*
 * Stand-in for Umeng push's UmengRegistrar: the registration id that PushAgent.enable() makes is
 * kept in the app's preferences; it is "" until registration has finished.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {
    private static final String PREFS = "umeng_push_registration";
    private static final String KEY = "registration_id";

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, 0).getString(KEY, "");
    }

    static void register(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        if (!prefs.contains(KEY)) {
            prefs.edit().putString(KEY, UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }
}
