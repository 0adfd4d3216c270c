package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio83829$18 implements Runnable {
    Radio83829$18(Radio83829 radio) {
        owner = radio;
    }

    final Radio83829 owner;

    @Override
    public final void run() {
        // Dialog 3 is removed and only a toast is shown; no track-info dialog opens.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
