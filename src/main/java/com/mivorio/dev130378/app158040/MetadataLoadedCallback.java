/*
 * Refills the radio screen's track fields after the service returns metadata for an audio item,
 * then closes dialog 3, opens dialog 2 and logs an analytics event. The title and description
 * always come from the item; a null metadata result leaves artist, album and year empty.
 */
package com.mivorio.dev130378.app158040;

final class MetadataLoadedCallback implements
		MetadataCallback {
	private final Radio74160 radio;
	private final AudioItem item;

	MetadataLoadedCallback(Radio74160 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/* Callback for loading metadata within the service */
	@Override
	public final void onMetadata(MediaMetadata out) {
		radio.removeDialog(3);

		Radio74160.resetTrackInfo(radio);

		radio.trackTitle = item.title;
		if (out != null) {
			radio.trackArtist = out.artist;
			radio.trackAlbum = out.album;
			radio.trackYear = out.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio74160.updateTrackInfoViews(radio);

		radio.showingTrackInfo = true;
		Radio74160.prepareTrackInfoDialog(radio);

		radio.showDialog(2);
		
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
