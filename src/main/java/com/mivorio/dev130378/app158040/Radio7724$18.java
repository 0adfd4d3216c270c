/*
 * Runnable that removes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio7724$18 implements Runnable {

	Radio7724$18(Radio7724 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio7724 owner;
}
