/*
 * Shows the track-info dialog for one item using only its title and description, clearing artist,
 * album, year and Shoutcast; analytics labels this path as an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app158040;

final class Radio136597$17 implements Runnable {
	final Radio136597 radio;
	final AudioItem item;

	Radio136597$17(final Radio136597 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio136597.access$5200(this.radio);
		Radio136597.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio136597.access$5000(this.radio);
		// Set before showDialog(2), matching the metadata path.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
