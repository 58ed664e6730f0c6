/*
 * Stand-in for Umeng analytics' AnalyticsConfig (no served package has this call): keeps the
 * channel that sessions are reported under.
 */
package com.umeng.analytics;

public class AnalyticsConfig {
    static volatile String sChannel = "";

    public static void setChannel(String channel) {
        sChannel = channel;
    }
}
