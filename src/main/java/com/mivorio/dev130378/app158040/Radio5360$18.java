/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio5360$18 implements Runnable
{

    final Radio5360 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio5360$18(Radio5360 radio2)
    {
        radio = radio2;
    }
}
