/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio5358$18 implements Runnable {
	final Radio5358 owner;

	Radio5358$18(Radio5358 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
