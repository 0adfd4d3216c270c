package com.mivorio.dev130378.app158040;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * How the web page screen sorts and names the links it is asked to open.
 */
final class UriUtils {
    /** The scheme of links to the app's own screens, as mivorio://Radio5356. */
    static final String INTERNAL_SCHEME = "mivorio";
    /** Longest display text shown in a toast; longer texts are cut with an ellipsis. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() { }

    static boolean isInternalUri(Uri uri) {
        return INTERNAL_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * True when no outside app is meant to open the URI, so the WebView shows it itself: every
     * scheme but http and https (the app's asset pages are file: URIs).
     */
    static boolean isUnsupportedUri(Uri uri) {
        String scheme = uri.getScheme();
        return !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }

    /** The URI as a reader sees it: decoded, without a trailing slash. */
    static String getDisplayName(Uri uri) {
        String name = Uri.decode(uri.toString());
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    static String toDisplayText(String name) {
        if (name.length() <= MAX_DISPLAY_LENGTH)
            return name;
        return name.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** A tel: URI with the number's visual separators (spaces, dashes, brackets) taken out. */
    static Uri getPhoneNumber(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
