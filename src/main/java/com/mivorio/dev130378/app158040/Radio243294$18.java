/*
 * Removes dialog 3 on the radio and shows the unable_to_get_track_info message as a long toast,
 * since duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio243294$18 implements Runnable {
   final Radio243294 radio;

   Radio243294$18(Radio243294 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
