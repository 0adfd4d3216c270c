/*
 * Runnable that shows track info for one AudioItem with only title and description, leaving
 * artist, album, year and shoutcast empty, and logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev130378.app158040;

final class Radio7724$17 implements Runnable {

	Radio7724$17(final Radio7724 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio7724.access$5200(owner);
		// access$5400 runs here before the fields are set, whereas Radio7724$16 calls it after
		// setting showingTrackInfo.
		Radio7724.access$5400(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio7724.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Radio7724 owner;
	final AudioItem item;
}
