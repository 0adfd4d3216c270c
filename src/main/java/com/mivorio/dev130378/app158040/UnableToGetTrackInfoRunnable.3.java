package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	private final Radio74160 radio;

	UnableToGetTrackInfoRunnable(Radio74160 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Only the dialog is dismissed and a toast shown; no track fields change.
		radio.removeDialog(3);
		// No track details available
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
