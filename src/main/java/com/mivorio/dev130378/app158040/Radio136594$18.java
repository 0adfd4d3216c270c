/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio136594$18
	implements Runnable
{
	final Radio136594 this$0;

	Radio136594$18(Radio136594 radio136594)
	{
		this$0 = radio136594;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
