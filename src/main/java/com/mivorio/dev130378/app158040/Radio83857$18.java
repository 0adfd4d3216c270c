/*
 * Dismisses the owner's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class 
Radio83857$18
implements Runnable
{
	final Radio83857 owner;

	Radio83857$18(
			Radio83857 radio) {
		this.owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

}
