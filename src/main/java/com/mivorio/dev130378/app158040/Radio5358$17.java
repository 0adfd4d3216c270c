/*
 * Fallback that shows track info for one AudioItem without metadata. It closes dialog 3, sets
 * title and description from the item and blanks every other trackInfo field. It then shows dialog
 * 2 and logs the AssetFileDescriptor error event.
 */
package com.mivorio.dev130378.app158040;

final class Radio5358$17 implements Runnable {
	final Radio5358 owner;
	final AudioItem item;

	Radio5358$17(Radio5358 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);

		Radio5358.access$5200(this.owner);
		Radio5358.access$5400(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio5358.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
