/*
 * Fills the activity's track-info fields from the item and its metadata, then removes dialog 3,
 * shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio243293$16 implements MetadataCallback {

	final Radio243293 this$0;
	final AudioItem val$item;

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		this$0.removeDialog(3);
		Radio243293.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			// Without metadata, the chained assignments leave artist, album and year all as empty
			// strings.
			this$0.trackInfoAlbum = "";
			this$0.trackInfoArtist = this$0.trackInfoAlbum;
			this$0.trackInfoYear = this$0.trackInfoAlbum;
		}
		// Shoutcast info is always cleared on this metadata path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio243293.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio243293.access$5400(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	Radio243293$16(Radio243293 this$0, final AudioItem val$item1) {
		this.this$0 = this$0;
		val$item = val$item1;
	}
}
