/*
 * Task that dismisses dialog 3 and shows a toast saying that track info could not be retrieved.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio7722$18 implements Runnable {
	
	Radio7722$18(Radio7722 paramRadioPlayerActivity) {
		radio = paramRadioPlayerActivity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// A duration of 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
	private final Radio7722 radio;
}
