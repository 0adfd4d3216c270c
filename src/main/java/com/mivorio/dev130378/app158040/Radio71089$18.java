package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio71089$18
    implements Runnable
{

    final Radio71089 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG; no info dialog follows.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio71089$18(Radio71089 radio71089)
    {
        radio = radio71089;
    }
}
