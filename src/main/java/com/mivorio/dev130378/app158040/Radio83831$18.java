/*
 * Runnable that removes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio83831$18 implements Runnable {
    final Radio83831 this$0;

    Radio83831$18(Radio83831 radio83831) {
        this.this$0 = radio83831;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
