/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio136601$18 implements Runnable {
    final Radio136601 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio136601$18(final Radio136601 outer$2) {
        outer = outer$2;
    }
}
