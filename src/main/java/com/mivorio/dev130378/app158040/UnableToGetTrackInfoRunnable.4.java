/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	UnableToGetTrackInfoRunnable(Radio90133 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio90133 radio;
}
