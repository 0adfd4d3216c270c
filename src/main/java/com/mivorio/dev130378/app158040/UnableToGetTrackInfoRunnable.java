package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio25449 owner;

    UnableToGetTrackInfoRunnable(final Radio25449 owner) {
        this.owner = owner;
    }

    /**
     * Closes dialog 3 before the toast; owner is the toast's Context.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
