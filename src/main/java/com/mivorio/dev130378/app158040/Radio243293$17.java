/*
 * Shows track info with only the item's title and description, blanks every other field, and logs
 * the error source to analytics.
 */
package com.mivorio.dev130378.app158040;

final class Radio243293$17 implements Runnable {

	final Radio243293 this$0;
	final AudioItem val$item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio243293.access$5200(this$0);
		// Here access$5400 runs before the fields are filled, unlike on the metadata path.
		Radio243293.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoAlbum = "";
		this$0.trackInfoArtist = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoDescription = val$item.description;
		Radio243293.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Radio243293$17(Radio243293 this$0, final AudioItem val$item1) {
		this.this$0 = this$0;
		val$item = val$item1;
	}
}
