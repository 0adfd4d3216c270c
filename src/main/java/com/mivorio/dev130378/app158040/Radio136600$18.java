/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio136600$18 implements Runnable {
	final Radio136600 radio;
	Radio136600$18(Radio136600 param) {
		radio = param;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
