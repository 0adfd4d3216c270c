/*
 * Fallback task that shows track info built only from the item's title and description, with every
 * other field blank, then shows the dialog and logs an event labelled as the AssetFileDescriptor
 * error path.
 */
package com.mivorio.dev130378.app158040;

final class Radio7722$17 implements Runnable {
	Radio7722$17(Radio7722 paramRadioPlayerActivity,
			AudioItem paramAudioItem) {
		radio = paramRadioPlayerActivity;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.updateTrackInfoUi();
		// Only the item supplies data here, so artist, album, year and shoutcast are set to empty
		// strings.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;

		radio.showDialog(2);
		Analytics.trackEvent("Radio",
				"Show Track Info",
			"Error (AssetFileDescriptor)");
	} 

	private final AudioItem item;
	private final Radio7722 radio;
	
}
