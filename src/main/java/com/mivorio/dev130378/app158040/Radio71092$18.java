/*
 * Removes dialog 3 on the outer Radio71092 and shows the unable_to_get_track_info message as a
 * toast.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio71092$18 implements Runnable {
    final Radio71092 outer;

    Radio71092$18(Radio71092 radio7109) {
        outer = radio7109;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
