/*
 * Runs when track info cannot be read. It closes dialog 3 and the track-info data source, and
 * fills the info with only the item's title and description, leaving the other fields blank. It
 * then saves, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Radio90133 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.closeTrackInfoDataSource();
		this.radio.clearDownloadEnclosure();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.saveLastTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}

	final Radio90133 radio;

	final AudioItem item;
}
