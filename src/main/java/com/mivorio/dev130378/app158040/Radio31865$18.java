/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio31865$18 implements Runnable
{
	final Radio31865 outer;
	
	Radio31865$18(final Radio31865 activity)
	{
		outer = activity;
	}
	
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
