/*
 * Closes the track-info progress dialog and shows the unable_to_get_track_info string in a long
 * toast.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio83830$18 implements Runnable {
    final Radio83830 radio;

    Radio83830$18(Radio83830 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // dialog 3: getting track info
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
