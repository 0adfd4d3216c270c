/*
 * Shows track info with only the item's title and description. It closes dialog 3, cancels the
 * pending request, blanks the other fields, opens dialog 2 and logs an error analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio71090$17 implements Runnable {
	final AudioItem item;
	final Radio71090 radio;

	Radio71090$17(final Radio71090 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
		radio.refreshControls();
		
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
