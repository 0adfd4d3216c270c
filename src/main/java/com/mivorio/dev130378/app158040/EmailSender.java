package com.mivorio.dev130378.app158040;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands e-mails, outside pages and the app's own mivorio: links to the activity that opens them.
 */
final class EmailSender {
    /** The page extra Custompage77374 appends to its asset folder. */
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev130378.app158040.NAVIGATION_PAGE";

    private EmailSender() { }

    /** Starts the compose screen of an e-mail app, addressed, with the subject and text filled in. */
    static void send(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the URL in another app (a browser).
     *
     * @throws ActivityNotFoundException when no app opens it
     */
    static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a screen of this app from a link such as mivorio://Radio5356, or
     * mivorio://Custompage77374/page.html for a page of the web screen (its path is handed over
     * as the page extra). Returns false when the link names no screen of the app.
     */
    static boolean openDeepLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty())
            return false;
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        if (intent.resolveActivityInfo(activity.getPackageManager(), 0) == null)
            return false;
        String page = uri.getPath();
        if (page != null && !page.isEmpty())
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent for a link of the given scheme: text links are composed, others viewed. */
    static Intent buildIntent(Uri uri, String scheme) {
        String action = "sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
