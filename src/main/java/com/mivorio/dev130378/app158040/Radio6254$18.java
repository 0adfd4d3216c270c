/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio6254$18 implements Runnable {
    final Radio6254 radio;

    Radio6254$18(Radio6254 radio1) {
        radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
