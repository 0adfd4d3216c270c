/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the track
 * info fields untouched.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio5356$18 implements Runnable {
    final Radio5356 radio;

    Radio5356$18(Radio5356 theRadio) {
        radio = theRadio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info,
                                      Toast.LENGTH_LONG).show();
    }
}
