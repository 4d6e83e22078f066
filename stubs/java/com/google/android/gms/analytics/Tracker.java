// Stand-in for play-services-analytics (not served): records and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * All methods are empty; unlike the real Tracker, send transmits nothing.
 */
public class Tracker {
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void setSessionTimeout(long sessionTimeout) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
