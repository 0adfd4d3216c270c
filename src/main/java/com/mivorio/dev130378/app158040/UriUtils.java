package com.mivorio.dev130378.app158040;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * How the web page screen sorts and names the links it is asked to open.
 */
final class UriUtils {
    /** The scheme of links to the app's own screens, as mivorio://Radio5356. */
    static final String INTERNAL_SCHEME = "mivorio";
    /** Longest display text shown in a toast; longer texts are cut with an ellipsis. */
    private static final int MAX_DISPLAY_LENGTH = 60;
    private static final List<String> WEBVIEW_SCHEMES = Arrays.asList("file", "about", "data", "blob", "javascript");

    private UriUtils() { }

    static boolean isInternalUri(Uri uri) {
        return INTERNAL_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * True for the URIs no outside app is meant to open, so the WebView shows them itself: the
     * app's asset pages (file:) and the WebView's own about:, data:, blob: and javascript: URIs.
     */
    static boolean isUnsupportedUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || WEBVIEW_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT));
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
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }
}
