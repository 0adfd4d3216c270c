package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Radio31736 owner;

	UnableToGetTrackInfoRunnable(Radio31736 aOwner) {
		owner = aOwner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
