/*
 * Closes dialog 3 on the given Radio243292 and shows a long toast stating that track info could
 * not be obtained.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Radio243292 radio;

    ToastErrorRunnable(Radio243292 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
