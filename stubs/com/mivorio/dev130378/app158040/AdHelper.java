/*
 * STAND-IN for an outside service: the ad network. The screens ask it for a banner in their
 * contentAdLayout; this stand-in loads no ad (the layout stays as it is) and only logs the request.
 */
package com.mivorio.dev130378.app158040;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public final class AdHelper {

    public static final String TAG = "AdHelper";

    private AdHelper() {
    }

    /** A banner into the container. */
    public static void loadAd(Activity activity, LinearLayout adContainer) {
        loadAd(activity, adContainer, AdConfig.AdFormat.BANNER, false);
    }

    /** An ad of the format into the container; the flag's meaning is the network's (unused here). */
    public static void loadAd(Activity activity, LinearLayout adContainer, AdConfig.AdFormat format, boolean flag) {
        Log.i(TAG, "no ad loaded: " + format + " for " + activity.getClass().getSimpleName());
    }

    /** Called when a screen restarts: the network would reload its ads. */
    public static void reset() {
        Log.i(TAG, "reset: no ads");
    }
}
