/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio71090$18 implements Runnable {
	final Radio71090 radio;

	Radio71090$18(final Radio71090 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
