package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio199662$18
	implements Runnable
{
	final Radio199662 radio;
	
	Radio199662$18(Radio199662 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 before showing a long toast. Duration 1 is Toast.LENGTH_LONG.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
