/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio136597$18 implements Runnable {
	final Radio136597 radio;

	Radio136597$18(final Radio136597 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
