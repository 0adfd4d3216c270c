package com.mivorio.dev130378.app158040;

import android.widget.Toast;

// reports that the track info could not be read
final class Radio71088$18 implements Runnable {
    private final Radio71088 radio;

    Radio71088$18(Radio71088 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed. The selection and track info fields are left as they were.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
