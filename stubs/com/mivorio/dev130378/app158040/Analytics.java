/*
 * STAND-IN for an outside service: the analytics service. The app reports events and screen
 * views here; this stand-in only writes each one to the log (tag "Analytics"). Nothing is sent.
 */
package com.mivorio.dev130378.app158040;

import android.util.Log;

public final class Analytics {

    public static final String TAG = "Analytics";

    private Analytics() {
    }

    /** An event: category, action and label (the label may be null). */
    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    /** A screen view. */
    public static void trackView(String screenName) {
        Log.i(TAG, "view " + screenName);
    }
}
