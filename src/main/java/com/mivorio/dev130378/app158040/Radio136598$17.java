/*
 * Shows track info with only the item's title and description, with artist, album, year and
 * shoutcast cleared. It then shows dialog 2 and logs the event labelled as an AssetFileDescriptor
 * error.
 */
package com.mivorio.dev130378.app158040;

final class Radio136598$17 implements Runnable {
	final /* synthetic */ AudioItem val$item;
	final /* synthetic */ Radio136598 this$0;

	Radio136598$17(Radio136598 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Progress is shown and hidden at once, before the fields are set.
		this$0.showProgress();
		this$0.hideProgress();
		final String title = val$item.title;
		String artist = "";
		String album = "";
		String yearStr = "";
		this$0.trackInfoTitle = title;
		this$0.trackInfoArtist = artist;
		this$0.trackInfoAlbum = album;
		this$0.trackInfoYear = yearStr;
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.addTrackInfoPosition();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
