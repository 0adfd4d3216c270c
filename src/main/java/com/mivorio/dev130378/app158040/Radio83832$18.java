/*
 * Closes dialog 3 and shows the unable-to-get-track-info message as a long toast.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

    final class TrackInfoErrorRunnable
    implements Runnable
{
    final Radio83832 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoErrorRunnable(Radio83832 activity)
    {
        this.activity = activity;
    }
}
