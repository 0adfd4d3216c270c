/*
 * Shows the track-info dialog for one item with only its title and description, blanking the other
 * fields, and logs the event with an AssetFileDescriptor error label.
 */
package com.mivorio.dev130378.app158040;

final class Radio136600$17 implements Runnable {
	final Radio136600 radio;
	final AudioItem item;
	Radio136600$17(Radio136600 param, AudioItem paramItem) {
		radio = param;
		item = paramItem;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideLoadingDialog();
		// Unlike the metadata listener, this prepares the dialog before the fields are filled.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
