/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio243293$18 implements Runnable {

	final Radio243293 this$0;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio243293$18(Radio243293 this$0) {
		this.this$0 = this$0;
	}
}
