/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the radio
 * context.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio199660$18 implements Runnable
{
	final Radio199660 radio;

	Radio199660$18(Radio199660 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
