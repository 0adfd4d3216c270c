/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio136598$18 implements Runnable {
	final /* synthetic */ Radio136598 this$0;

	Radio136598$18(Radio136598 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
