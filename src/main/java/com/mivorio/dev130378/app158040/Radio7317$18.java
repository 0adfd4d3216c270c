/*
 * Runnable that removes the owner's dialog 3 and shows a toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio7317$18 implements Runnable
{
	final Radio7317 owner;

	Radio7317$18(Radio7317 radio7317)
	{
		owner = radio7317;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
