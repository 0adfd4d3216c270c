/*
 * Reads an address, subject and body from string resources, hands them to EmailSender, then
 * records an "Email" event and view with Analytics.
 */
package com.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.res.Resources;

public class Email3002 {

    public void runIntent(Context context) {
        Resources r = context.getApplicationContext().getResources();

        String address = r.getString(R.string.Email3002_address);
        String subject = r.getString(R.string.Email3002_subject);
        String text = r.getString(R.string.Email3002_text);
        EmailSender.send(context, address, subject, text);

        // Track this event
        Analytics.trackEvent("Email", address, subject);
        Analytics.trackView("Email");
    }
}
