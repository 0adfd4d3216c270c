/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, with the
 * radio as the toast context.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio7726$18 implements Runnable {
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio7726 radio;

    Radio7726$18(Radio7726 radio7726) {
        super();
        radio = radio7726;
    }
}
