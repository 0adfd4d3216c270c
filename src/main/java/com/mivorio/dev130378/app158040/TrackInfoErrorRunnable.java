/*
 * Fills the radio screen's track fields from an audio item alone, with artist, album, year and
 * stream fields left empty. It then closes dialog 3, opens dialog 2 and logs the analytics event
 * labelled as an error.
 */
package com.mivorio.dev130378.app158040;

final class TrackInfoErrorRunnable implements Runnable {
	private final Radio74160 radio;
	private final AudioItem item;

	TrackInfoErrorRunnable(Radio74160 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/* Runnable */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio74160.resetTrackInfo(radio);
		Radio74160.prepareTrackInfoDialog(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio74160.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
