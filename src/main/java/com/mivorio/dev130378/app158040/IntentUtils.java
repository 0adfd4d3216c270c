package com.mivorio.dev130378.app158040;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns the links of the web page screen into the URIs handed to other apps.
 */
final class IntentUtils {
    /** The extra of an intent: URI that names the page to open when no app handles the intent. */
    static final String EXTRA_BROWSER_FALLBACK_URL = "browser_fallback_url";

    private IntentUtils() { }

    /**
     * The URI an app-link intent is built on. The request kind (5432 dial, text and market links;
     * 5418 mail and map links; 5383 video links) needs no change to the URI itself.
     */
    static Uri createIntent(Uri uri, int requestKind) {
        return uri;
    }

    /**
     * The page to open outside the app: an intent: URI gives its browser fallback URL, any other
     * URI is opened as it is.
     *
     * @throws URISyntaxException when an intent: URI can't be parsed
     * @throws IllegalArgumentException when an intent: URI has no fallback page
     */
    static Uri toFallbackUri(Uri uri) throws URISyntaxException {
        if (!"intent".equalsIgnoreCase(uri.getScheme()))
            return uri;
        String fallback = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                .getStringExtra(EXTRA_BROWSER_FALLBACK_URL);
        if (fallback == null)
            throw new IllegalArgumentException("No fallback page in " + uri);
        return Uri.parse(fallback);
    }
}
