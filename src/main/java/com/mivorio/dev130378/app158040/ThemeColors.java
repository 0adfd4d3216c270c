package com.mivorio.dev130378.app158040;

import android.content.Context;

/**
 * The app's label: its string resource id, read once by each screen, and the text that the share
 * text uses when a track has no title, album, artist or year ("Listening to %s").
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The string resource id of the app's label (0 when the label is not a resource). */
    public static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label for an id from getAccentColor; the app's own label when the id is not set. */
    public static String getLabel(Context context, int labelId) {
        if (labelId > 0) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
